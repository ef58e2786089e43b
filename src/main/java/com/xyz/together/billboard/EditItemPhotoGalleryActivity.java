/*
 * Shows one photo of the item being edited at full screen and lets the user delete it. The index
 * arrives as the string extra "pos". The title counts against the tail photo list, while the
 * picture itself is read from the total photo list. Deleting asks for confirmation in a dialog
 * that is built once and reused, removes the entry at pos from the tail list in the shared edit
 * state, then opens AddItemActivity and closes this screen. Tapping the picture shows or hides the
 * banner.
 */
package com.xyz.together.billboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.state.BillboardEditState;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;

public class EditItemPhotoGalleryActivity extends ActivityBase {

	private final Context context = this;
	
	private RelativeLayout bannerBoxView;
	private RelativeLayout backBtnBoxView;
	private TextView pageTitleView;
	private RelativeLayout delPicBoxView;
	private ImageView bigPicView;
	
	/**
	 * Holds the same object as AppConst.billboardEditState, so removals made here act on the
	 * shared edit state itself.
	 */
	private BillboardEditState billboardEditState = AppConst.billboardEditState;
	
	private CommonDialog delComfirmDialogView;
	
	/**
	 * Zero-based index into the photo lists; 0 is also the fallback handed to Utils.toIntValue and
	 * the value kept when there is no intent.
	 */
	private int pos = 0;
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit_gallery);
	
		Intent intent = getIntent();
		if (intent != null)
		{
			pos = Utils.toIntValue(intent.getStringExtra("pos"), 0);
		}
		
		bannerBoxView = (RelativeLayout) findViewById(R.id.bannerBox);
		
		backBtnBoxView = (RelativeLayout) findViewById(R.id.backBtnBox);
		backBtnBoxView.setOnClickListener(activityListener);
		
		pageTitleView = (TextView) findViewById(R.id.pageTitle);
		// Shows a one-based position, e.g. pos 2 with five tail photos gives "3 / 5".
		pageTitleView.setText((pos+1) + " / " +  billboardEditState.getTailPhotos().size());
		
		delPicBoxView = (RelativeLayout) findViewById(R.id.delPicBox);
		delPicBoxView.setOnClickListener(activityListener);
		
		bigPicView = (ImageView) findViewById(R.id.bigPic);
		bigPicView.setOnClickListener(activityListener);
		
		parsePhotoInfo();
	}
	
	private void parsePhotoInfo()
	{
		// For a standard List, an out-of-range pos makes get throw here, before any view is
		// filled.
		String imagePath = billboardEditState.getTotalPhotos().get(pos);
		Bitmap decodedBitmap = Utils.decodeFile(imagePath);
		// maxZoom, center and matrix are not declared in this class, so they come from
		// ActivityBase; the matrix is applied before the bitmap is set.
		maxZoom(decodedBitmap);
		center(bigPicView, decodedBitmap, true, true);
		bigPicView.setImageMatrix(matrix);
		bigPicView.setImageBitmap(decodedBitmap);	
	}
	
	private void popupComfirmDialog()
	{
		// A new view is inflated on every call but is only passed to the dialog the first time;
		// later calls reuse the existing dialog and its first layout.
		View dView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
		if (delComfirmDialogView == null)
		{	  	
			delComfirmDialogView = new CommonDialog(context, dView);
		}
        // The buttons are looked up and bound again on each show, always to the same
        // activityListener.
        TextView contentView = (TextView) delComfirmDialogView.findViewById(R.id.pageTitle);
        contentView.setText(getResources().getString(R.string.remove_pic_confirm));
          
        TextView delCancelBtn = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);  
        delCancelBtn.setOnClickListener(activityListener);  
          
        TextView delConfirmBtn = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        delConfirmBtn.setOnClickListener(activityListener);  
         
        delComfirmDialogView.show();
	}
	
	/**
	 * One listener serves the screen's views and the dialog's buttons, dispatching on view id; as
	 * a field initializer it already exists when onCreate registers it.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if (R.id.backBtnBox == v.getId())
			{
				back();				
			}
			else if (R.id.delPicBox == v.getId())
			{
				popupComfirmDialog();
			}
			else if (R.id.delCancel == v.getId())
			{
				delComfirmDialogView.cancel();
			}
			else if (R.id.delConfirm == v.getId())
			{
				delComfirmDialogView.cancel();	
				
				// The bounds check skips the removal when pos is out of range, e.g. pos 4 with
				// four tail photos removes nothing but still leaves the screen.
				if ((billboardEditState.getTailPhotos().size() > 0) && (pos < billboardEditState.getTailPhotos().size()))
				{
					billboardEditState.getTailPhotos().remove(pos);				 
				}
				
				// A new AddItemActivity is started and this one finished, so Back does not return
				// to a gallery for a photo that may have been removed.
				Intent intent = new Intent(EditItemPhotoGalleryActivity.this, AddItemActivity.class);
				startActivity(intent);
				EditItemPhotoGalleryActivity.this.finish();
			}
			else if (R.id.bigPic == v.getId())
			{
				// INVISIBLE keeps the banner's layout space, so the picture does not shift when
				// the banner is toggled.
				if (bannerBoxView.getVisibility() == View.VISIBLE)				
				{
					bannerBoxView.setVisibility(View.INVISIBLE);
				}
				else
				{
					bannerBoxView.setVisibility(View.VISIBLE);
				}
			}
		}  	
    };
	
}
