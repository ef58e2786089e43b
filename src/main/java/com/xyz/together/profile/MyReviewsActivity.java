/*
 * Lists the signed-in user's reviews a page at a time and lets the user open or delete one. Each
 * network call runs on its own thread: it fills a Message through pullData or RemoveReplyWS and
 * sends it to one of three handlers, which update the views on the main thread. respHandler
 * handles the first load and the reload after a delete, pagerHandler handles prev/next page loads,
 * and removeHandler handles delete results. The list position (start), the total (resultCount) and
 * the pending delete id (reviewIdToDel) are shared between the click listener, the handlers and
 * the worker threads. onCreate must build all three handlers before PullThread starts, because the
 * thread posts to respHandler.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.adapter.UserReviewsAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.product.ProductReviewActivity;
import com.xyz.together.webservice.endpoint.profile.RemoveReplyWS;
import com.xyz.together.webservice.endpoint.profile.ShowUserReviewsWS;

import java.util.ArrayList;

public class MyReviewsActivity extends ActivityBase
{
	private final Context						context			= this;

	private ImageView							backBtnView;

	private LinearLayout						dataLoadingBoxView;
	private LinearLayout						loadFailedBoxView;
	private TextView							loadFailedTextView;
	private ImageView							refreshBtnView;
	private ScrollView							resultsInfoBoxView;
	private LinearLayout						resultListBoxView;
	private LinearLayout						resultsPagerBoxView;

	private Handler								respHandler;
	private Handler								pagerHandler;

	private Button								prevBtnView;
	private Button								nextBtnView;
	/**
	 * Offset of the first review requested; pullData sends it to ShowUserReviewsWS, and the
	 * prev/next buttons move it by pageSize.
	 */
	private int									start			= 0;
	/**
	 * Total number of reviews reported by the server; only respHandler sets it, so page loads keep
	 * the total from the last full load.
	 */
	private int									resultCount		= 0;
	/**
	 * Static, so it is measured once and then reused by every instance of this screen.
	 */
	private static int							windowWidth;

	private Handler								removeHandler;
	private CommonDialog						delComfirmDialogView;
	/**
	 * Set when a remove icon is tapped and read by the delete thread when it runs; cancelling the
	 * dialog resets it to null.
	 */
	private String								reviewIdToDel	= null;

	/**
	 * One listener for all buttons, list items and dialog buttons; it dispatches on the clicked
	 * view's id.
	 */
	private View.OnClickListener				activityListener	= new View.OnClickListener()
																	{
																		@Override
																		public void onClick( View v )
																		{
																			if ( R.id.backBtn == v.getId() )
																			{
																				back();
																			} else if ( R.id.userReviewItem == v.getId() )
																			{
																				// The tag may hold a review id joined to a reply id
																				// by OBJECT_SP; only the part before the separator
																				// is passed on as the review id.
																				String reviewId = (String) v.getTag();
																				if ( reviewId.indexOf( LesConst.OBJECT_SP ) != -1 )
																				{
																					String[] reviewInfo = reviewId.split( LesConst.OBJECT_SP );
																					reviewId = reviewInfo[ 0 ];
																					String replyId = reviewInfo[ 1 ];
																				}

																				Bundle bundle = new Bundle();
																				bundle.putString( "review_id", reviewId );
																				bundle.putString( "ref", "product" );
																				Intent intent = new Intent( MyReviewsActivity.this, ProductReviewActivity.class );
																				intent.putExtras( bundle );
																				startActivity( intent );
																			} else if ( R.id.removeReviewItem == v.getId() )
																			{
																				// The tag of the remove icon is the id to delete; it
																				// is kept in a field so the dialog's confirm button
																				// can use it later.
																				reviewIdToDel = (String) v.getTag();
																				popupComfirmDialog();
																			} else if ( R.id.delCancel == v.getId() )
																			{
																				delComfirmDialogView.cancel();
																				reviewIdToDel = null;
																			} else if ( R.id.delConfirm == v.getId() )
																			{
																				// The dialog closes before the request starts, and
																				// the result comes back later through removeHandler
																				// as a toast.
																				delComfirmDialogView.cancel();
																				removeReview( reviewIdToDel );
																			} else if ( R.id.prevBtn == v.getId() )
																			{
																				// Worked example with pageSize 10 and resultCount
																				// 15: going back from start 10 gives max(0, 0) = 0,
																				// so prev is hidden, and 0 + 10 <= 15 shows next
																				// again.
																				start = Math.max( start - pageSize, 0 );
																				if ( start == 0 )
																				{
																					prevBtnView.setVisibility( View.GONE );
																				}
																				if ( start + pageSize <= resultCount )
																				{
																					nextBtnView.setVisibility( View.VISIBLE );
																				}

																				pageRequest();
																			} else if ( R.id.nextBtn == v.getId() )
																			{
																				// Clamped to resultCount, so start never passes the
																				// total; from start 0 with 15 results, start becomes
																				// 10, next stays visible (10 < 15) and prev appears
																				// (10 >= 10).
																				start = Math.min( start + pageSize, resultCount );
																				if ( start >= resultCount )
																				{
																					nextBtnView.setVisibility( View.GONE );
																				}
																				// These visibility changes are provisional;
																				// parseResultsPager sets the buttons again once the
																				// page arrives.
																				if ( start >= pageSize )
																				{
																					prevBtnView.setVisibility( View.VISIBLE );
																				}

																				pageRequest();
																			} else if ( R.id.refreshBtn == v.getId() )
																			{
																				// Refresh starts a fresh instance of this screen,
																				// which loads again from offset 0.
																				Intent intent = new Intent( MyReviewsActivity.this, MyReviewsActivity.class );
																				startActivity( intent );
																			}
																		}
																	};

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_my_reviews );

		backBtnView = (ImageView) findViewById( R.id.backBtn );
		backBtnView.setOnClickListener( activityListener );

		dataLoadingBoxView = (LinearLayout) findViewById( R.id.dataLoadingBox );

		loadFailedBoxView = (LinearLayout) findViewById( R.id.loadFailedBox );
		loadFailedTextView = (TextView) findViewById( R.id.loadFailedText );
		refreshBtnView = (ImageView) findViewById( R.id.refreshBtn );
		refreshBtnView.setOnClickListener( activityListener );

		resultsInfoBoxView = (ScrollView) findViewById( R.id.scrollBox );
		resultListBoxView = (LinearLayout) findViewById( R.id.resultListBox );
		resultsPagerBoxView = (LinearLayout) findViewById( R.id.resultsPagerBox );
		prevBtnView = (Button) findViewById( R.id.prevBtn );
		prevBtnView.setOnClickListener( activityListener );
		nextBtnView = (Button) findViewById( R.id.nextBtn );
		nextBtnView.setOnClickListener( activityListener );

		// Handles both the first load and the reload after a delete; it is the only place
		// resultCount is updated.
		respHandler = new MessageHandler()
					{
						@Override
						public void handleMessage( Message msg )
						{
							try
							{
								dataLoadingBoxView.setVisibility( View.GONE );
								
								int msgType = msg.what;
								Bundle data = msg.getData();
								// On success the total is read first, so that parseResultsPager
								// below sees the new count even when the list is empty.
								if ( LesConst.YES == msgType )
								{
									resultCount = Utils.toIntValue( data.getString( AppConst.RESULT_COUNT ) );

									String reviewInfo = msg.getData().getString( "review_info" );
									// With no reviews, the failure box shows the empty-list text,
									// the refresh button is hidden and the list is hidden too.
									if ( Utils.isNullOrEmpty( reviewInfo ) )
									{
										loadFailedTextView.setText( "没有评价或找不到更多评价" );
										loadFailedBoxView.setVisibility( View.VISIBLE );
										refreshBtnView.setVisibility( View.GONE );
										resultListBoxView.setVisibility( View.GONE );
									} else
									{
										displayReviews( reviewInfo );
									}
									parseResultsPager( data );
								} else
								{
									// The failure checks run in a fixed order: a not-logged-in
									// flag sends the user to the login screen, then a 404 tip,
									// then a 500 tip, and if none is present a generic connection
									// message is shown.
									if ( !Utils.isNullOrEmpty( data.getString( LesConst.LOGGED_IN ) ) )
									{
										Bundle bundle = new Bundle();
										bundle.putString( "tip", getString( R.string.not_login_tip ) );
										Intent intent = new Intent( context, LoginActivity.class );
										intent.putExtras( bundle );
										MyReviewsActivity.this.startActivity( intent );
										return;
									}

									String msgTip = data.getString( LesConst.ERROR_404 );
									if ( !Utils.isNullOrEmpty( msgTip ) )
									{
										loadFailedTextView.setText( msgTip );
										loadFailedBoxView.setVisibility( View.VISIBLE );
										return;
									}

									msgTip = data.getString( LesConst.ERROR_500 );
									if ( !Utils.isNullOrEmpty( msgTip ) )
									{
										loadFailedTextView.setText( msgTip );
										loadFailedBoxView.setVisibility( View.VISIBLE );
										return;
									}

									loadFailedTextView.setText( getResources().getString( R.string.CONN_NOT_AVAILABLE ) );
									loadFailedBoxView.setVisibility( View.VISIBLE );
								}
							} catch ( Exception e )
							{
								// Any exception while reading the reply, such as a malformed
								// count, shows the generic not-loaded message in the failure box.
								loadFailedTextView.setText( getResources().getString( R.string.DATA_UNLOADED ) );
								loadFailedBoxView.setVisibility( View.VISIBLE );
							}
						}
					};

		// Like respHandler, but it also shows the scroll box again, because pageRequest hid it; it
		// leaves resultCount and the refresh button alone.
		pagerHandler = new MessageHandler()
					{
						@Override
						public void handleMessage( Message msg )
						{
							try
							{
								dataLoadingBoxView.setVisibility( View.GONE );
								resultsInfoBoxView.setVisibility( View.VISIBLE );

								int msgType = msg.what;
								Bundle data = msg.getData();
								if ( LesConst.YES == msgType )
								{
									String reviewInfo = data.getString( "review_info" );
									if ( Utils.isNullOrEmpty( reviewInfo ) )
									{
										loadFailedTextView.setText( getResources().getString( R.string.DATA_EMPTY ) );
										loadFailedBoxView.setVisibility( View.VISIBLE );
									} else
									{
										displayReviews( reviewInfo );
									}
									parseResultsPager( data );
								} else
								{
									if ( !Utils.isNullOrEmpty( data.getString( LesConst.LOGGED_IN ) ) )
									{
										Bundle bundle = new Bundle();
										bundle.putString( "tip", getString( R.string.not_login_tip ) );
										Intent intent = new Intent( context, LoginActivity.class );
										intent.putExtras( bundle );
										MyReviewsActivity.this.startActivity( intent );
										return;
									}

									String msgTip = data.getString( LesConst.ERROR_404 );
									if ( !Utils.isNullOrEmpty( msgTip ) )
									{
										loadFailedTextView.setText( msgTip );
										loadFailedBoxView.setVisibility( View.VISIBLE );
										return;
									}

									msgTip = data.getString( LesConst.ERROR_500 );
									if ( !Utils.isNullOrEmpty( msgTip ) )
									{
										loadFailedTextView.setText( msgTip );
										loadFailedBoxView.setVisibility( View.VISIBLE );
										return;
									}

									loadFailedTextView.setText( getResources().getString( R.string.CONN_NOT_AVAILABLE ) );
									loadFailedBoxView.setVisibility( View.VISIBLE );
								}
							} catch ( Exception e )
							{
								loadFailedTextView.setText( getResources().getString( R.string.DATA_UNLOADED ) );
								loadFailedBoxView.setVisibility( View.VISIBLE );
							}
						}
					};

		// Reports only through toasts, so the current list stays on screen when a delete fails.
		removeHandler = new MessageHandler()
						{
							@Override
							public void handleMessage( Message msg )
							{
								try
								{
									int msgType = msg.what;
									Bundle data = msg.getData();
									if ( LesConst.YES == msgType )
									{
										Toast.makeText( MyReviewsActivity.this, getResources().getString( R.string.REMOVED ), Toast.LENGTH_SHORT ).show();
										// After a successful delete, the current offset is fetched
										// again through respHandler, which also refreshes the
										// total.
										reloadCurrentPage();
									} else
									{
										if ( !Utils.isNullOrEmpty( data.getString( LesConst.LOGGED_IN ) ) )
										{
											Bundle bundle = new Bundle();
											bundle.putString( "tip", getString( R.string.not_login_tip ) );
											Intent intent = new Intent( context, LoginActivity.class );
											intent.putExtras( bundle );
											MyReviewsActivity.this.startActivity( intent );
											return;
										}

										String msgTip = data.getString( LesConst.ERROR_404 );
										if ( !Utils.isNullOrEmpty( msgTip ) )
										{
											Toast.makeText( MyReviewsActivity.this, msgTip, Toast.LENGTH_SHORT ).show();
											return;
										}

										msgTip = data.getString( LesConst.ERROR_500 );
										if ( !Utils.isNullOrEmpty( msgTip ) )
										{
											Toast.makeText( MyReviewsActivity.this, msgTip, Toast.LENGTH_SHORT ).show();
											return;
										}

										Toast.makeText( MyReviewsActivity.this, getResources().getString( R.string.CONN_NOT_AVAILABLE ), Toast.LENGTH_SHORT ).show();
									}
								} catch ( Exception e )
								{
									Toast.makeText( MyReviewsActivity.this, getResources().getString( R.string.DATA_UNLOADED ), Toast.LENGTH_SHORT ).show();
								}
							}
						};

		// The first page is fetched off the main thread; the handlers above must already exist at
		// this point.
		new PullThread().start();
	}

	/**
	 * Runs on a worker thread and fills msg with the server reply for the current start. If the
	 * request throws, the stack trace is printed and msg is sent as created, without the reply
	 * data.
	 */
	private void pullData( Message msg )
	{
		try
		{
			String queryInfo = new ShowUserReviewsWS().request( context, start, LesConst.COMMON_PAGE_SIZE );
			MsgWrapper.wrap( queryInfo, msg );
		} catch ( Exception e )
		{
			try
			{
				e.printStackTrace();
			} catch ( Exception e1 )
			{
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 分页
	 */
	private void parseResultsPager( Bundle data )
	{
		if ( windowWidth == 0 )
		{
			windowWidth = Utils.getWindowWidth( this );
		}

		// The cases depend on the total. With pageSize 10, a total of 11 to 19 means exactly one
		// extra page and a single full-width button. A total of 20 or more uses the general layout
		// below. A total of 10 or fewer hides the pager.
		if ( pageSize < resultCount && resultCount < pageSize * 2 )
		{
			resultsPagerBoxView.setVisibility( View.VISIBLE );

			if ( start == 0 )
			{
				prevBtnView.setVisibility( View.GONE );

				// With 15 results on the first page, the label carries the remainder, 15 - 10 = 5,
				// instead of a full page count.
				nextBtnView.setText( "下" + ( resultCount - pageSize ) + "条" );
				nextBtnView.setVisibility( View.VISIBLE );
				nextBtnView.setWidth( windowWidth );
			} else
			{
				prevBtnView.setVisibility( View.VISIBLE );
				prevBtnView.setWidth( windowWidth );

				prevBtnView.setText( "上" + pageSize + "条" );
				nextBtnView.setVisibility( View.GONE );
			}
		} else if ( resultCount >= pageSize * 2 )
		{
			resultsPagerBoxView.setVisibility( View.VISIBLE );

			// These flags record which buttons are visible, so the widths below can be split
			// between them.
			boolean hasPrevBtn = false, hasNextBtn = false;
			if ( start == 0 )
			{
				prevBtnView.setVisibility( View.GONE );
			} else
			{
				hasPrevBtn = true;

				prevBtnView.setVisibility( View.VISIBLE );
				prevBtnView.setText( "上" + pageSize + "条" );
			}

			// The next button is shown only while more items remain after the current page.
			if ( start + pageSize >= resultCount )
			{
				nextBtnView.setVisibility( View.GONE );
			} else
			{
				hasNextBtn = true;

				nextBtnView.setVisibility( View.VISIBLE );
				nextBtnView.setText( "下" + pageSize + "条" );
			}

			// Two visible buttons share the window width; with one button it takes the full width.
			if ( hasPrevBtn && hasNextBtn )
			{
				prevBtnView.setWidth( windowWidth / 2 );
				nextBtnView.setWidth( windowWidth / 2 );
			} else if ( hasPrevBtn )
			{
				prevBtnView.setWidth( windowWidth );
			} else if ( hasNextBtn )
			{
				nextBtnView.setWidth( windowWidth );
			}
		} else
		{
			resultsPagerBoxView.setVisibility( View.GONE );
		}
	}

	/**
	 * Replaces the list with views built by UserReviewsAdapter from the OBJECT_SP-separated review
	 * records, in the same order.
	 */
	private void displayReviews( String reviewInfoArrayEnc )
	{
		resultListBoxView.setVisibility( View.VISIBLE );
		loadFailedBoxView.setVisibility( View.GONE );

		// Old rows are removed first, so a reload or page change never adds to the previous page.
		resultListBoxView.removeAllViews();

		String[] reviewInfoArray = reviewInfoArrayEnc.split( LesConst.OBJECT_SP );
		if ( reviewInfoArray == null ) return;

		ArrayList< View > views = ( new UserReviewsAdapter( context, activityListener, reviewInfoArray, true ) ).getViews();
		if ( views != null && views.size() > 0 )
		{
			for ( int i = 0; i < views.size(); i++ )
			{
				View view = views.get( i );
				resultListBoxView.addView( view, i );
			}
		}

		// The scroll is posted so it runs after the new rows are laid out; this puts a new page at
		// its top.
		resultsInfoBoxView.post( new Runnable()
		{
			@Override
			public void run()
			{
				resultsInfoBoxView.scrollTo( 0, 0 );
			}
		} );
	}

	/**
	 * Uses respHandler instead of pagerHandler, so the total and the pager are recalculated after
	 * a delete changes the count.
	 */
	private void reloadCurrentPage()
	{
		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				pullData( msg );
				respHandler.sendMessage( msg );
			}
		}.start();
	}

	class PullThread extends Thread
	{
		public void run()
		{
			Message msg = new Message();
			pullData( msg );
			respHandler.sendMessage( msg );
		}
	}

	/**
	 * Called from the prev/next branches after start has moved.
	 */
	public void pageRequest()
	{
		// start can equal resultCount after a clamped next click, so only a start beyond the total
		// is rejected.
		if ( start > resultCount ) return;

		// The list is cleared and hidden while loading; pagerHandler hides the spinner and shows
		// the box again.
		dataLoadingBoxView.setVisibility( View.VISIBLE );
		resultsInfoBoxView.setVisibility( View.GONE );
		resultListBoxView.removeAllViews();

		new Thread()
		{
			public void run()
			{
				Message msg = new Message();
				pullData( msg );
				pagerHandler.sendMessage( msg );
			}
		}.start();
	}

	/**
	 * The dialog is created on first use and reused after that, so the inflated view is only used
	 * the first time. The title and button listeners are set again on each call.
	 */
	private void popupComfirmDialog()
	{
		LayoutInflater inflater = LayoutInflater.from( context );
		View confirmView = inflater.inflate( R.layout.confirm_del, null );
		if ( delComfirmDialogView == null )
		{
			delComfirmDialogView = new CommonDialog( context, confirmView );
		}

		TextView tipView = (TextView) delComfirmDialogView.findViewById( R.id.pageTitle );
		tipView.setText( "你真的要删除这个评论吗？" );

		TextView cancelView = (TextView) delComfirmDialogView.findViewById( R.id.delCancel );
		cancelView.setOnClickListener( activityListener );
		TextView confirmButtonView = (TextView) delComfirmDialogView.findViewById( R.id.delConfirm );
		confirmButtonView.setOnClickListener( activityListener );

		delComfirmDialogView.show();
	}

	/**
	 * The worker reads the reviewIdToDel field when it runs, so the field must still hold the
	 * confirmed id at that time.
	 */
	private void removeReview( final String reviewId )
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// If the request throws, the stack trace is printed, no message is sent to
					// removeHandler, and no toast appears.
					String queryInfo = ( new RemoveReplyWS() ).request( context, reviewIdToDel );
					Message msg = new Message();
					MsgWrapper.wrap( queryInfo, msg );
					removeHandler.sendMessage( msg );
				} catch ( Exception e )
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
