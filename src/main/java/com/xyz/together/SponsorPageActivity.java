/*
 * Shows a sponsor article in a WebView, with a back button, the base class's banner area and an
 * apply box that opens JoinAsSponsorActivity. The article title and link come from the launching
 * intent's extras. When no title is passed but a link is, a worker thread reads the page title and
 * posts it to titleHandler, which sets it on the title view. The handler is created before that
 * thread starts, so the thread always finds it set.
 */
package com.xyz.together;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.base.ActivityBase;
import com.xyz.utils.UrlLinker;

public class SponsorPageActivity extends ActivityBase
{
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private FrameLayout applyBoxView;
	
	private Handler titleHandler;
	
	private String articleTitle = null;
	private String articleLink = null;
	
	private WebView articlePreviewView;
	
	/**
	 * Only backBtnBox is registered with this listener, so every other view id is ignored.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			if( R.id.backBtnBox == view.getId() )
			{
				back();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sponsor);
		
		Intent intent = getIntent();
		if(intent != null)
		{
			articleTitle = intent.getStringExtra("article_title");
			articleLink = intent.getStringExtra("article_link");
		}
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		pageTitleView = (TextView) findViewById( R.id.pageTitle );
		
		// These banner fields and rootActivityListener are not declared here, so they are
		// inherited from ActivityBase.
		bannerContainerBoxView = (FrameLayout) findViewById(R.id.bannerContainerBox);
		bannerContainerView = (RelativeLayout) findViewById(R.id.bannerContainer);
		initBanner();
		shutAdsBtnView = (ImageView) findViewById(R.id.shutAdsBtn);
		shutAdsBtnView.setOnClickListener(rootActivityListener);
		bannerContainerBoxView.setVisibility(View.VISIBLE);
		
		
		articlePreviewView = (WebView) findViewById( R.id.articlePreview );
		final WebSettings settings = articlePreviewView.getSettings();
		settings.setJavaScriptEnabled( true );
		
		settings.setPluginState( WebSettings.PluginState.ON );
		settings.setLayoutAlgorithm( WebSettings.LayoutAlgorithm.SINGLE_COLUMN );
		
		articlePreviewView.setHorizontalScrollBarEnabled(false);
		articlePreviewView.setWebViewClient( new MyWebViewClient() );
		
		articlePreviewView.loadUrl(articleLink);
		
		applyBoxView = (FrameLayout) findViewById( R.id.applyBox );
		applyBoxView.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(SponsorPageActivity.this, JoinAsSponsorActivity.class);
				startActivity( intent );
			}
		} );
		
		// The worker thread never touches the TextView; it hands the title to this handler, which
		// updates the view.
		titleHandler = new MessageHandler() 
		{
			@Override public void handleMessage(Message hm)
			{
				try
				{
					Bundle respMsg = hm.getData();
					
					// A message without a title leaves what unset, so the title already on screen
					// stays as it is.
					if(hm.what == LesConst.YES)
					{
						String title = respMsg.getString( "title" );
						pageTitleView.setText( title );
					}
				}
				catch(Exception e)
				{
				}
			}
		};
		
		// A title from the intent wins; with neither extra set, the title view keeps its layout
		// text.
		if(!Utils.isNullOrEmpty( articleTitle ))
			pageTitleView.setText( articleTitle );
		else if(!Utils.isNullOrEmpty( articleLink ))
		{
			getArticlePageTitle(articleLink);
		}
	}
	
	/**
	 * 读取页面内容，其中使用到自定义线程，并把读取的结果放到MessageHandler
	 */
	private void getArticlePageTitle(final String url)
	{
		try
		{
			new Thread()
			{
				@Override public void run()
				{
					String title = UrlLinker.readUrlPageTitle(url);
					Message message = new Message();
					Bundle respMsg = message.getData();
					respMsg.putString( "link", url);
					if(!Utils.isNullOrEmpty(title))
					{
						message.what = LesConst.YES;
						respMsg.putString( "title", title);
					}
					// The "link" entry travels with the message, but the handler reads only
					// "title".
					titleHandler.sendMessage( message );
				}
			}.start();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
