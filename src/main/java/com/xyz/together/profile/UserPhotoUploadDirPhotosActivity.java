/*
 * Shows the photos of one folder in a grid, lets the user select some, and hands the selected file
 * paths to whichever screen asked for them. The caller's extras pick the target in this order:
 * flags profile, certification and pay_account, then circle_id, then interaction_id or user_id,
 * then match_order_id. AddUserPhotoActivity is the fallback when none of these is set. On finish,
 * the paths go into the target activity's static userPhotos map, the target is started with
 * add_photo set, and this screen closes.
 */
package com.xyz.together.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.LesConst;
import com.xyz.assistant.Utils;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.group.GroupActivity;
import com.xyz.together.profile.order.match.MyMatchOrderInteractionsActivity;
import com.xyz.utils.UserPhotoChildAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UserPhotoUploadDirPhotosActivity extends ActivityBase {

  private final Context context = this;

  private GridView mGridView;
  /**
   * Holds only paths from the data extra whose files exist; the adapter receives this same list.
   */
  private List<String> list = new ArrayList<>();
  private UserPhotoChildAdapter adapter;//自定义的适配器
  private ImageView backBtnView;
  private TextView finishBtnView;

  /**
   * Only the value 1 switches a flag on; the flags are parsed from string extras with 0 given as
   * the default.
   */
  private int profile;
  private int certification;
  private int payAccount;
  private String interactionId;
  private String userId;
  private String circleId;
  private String matchOrderId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_uphoto_upload_dir_photos);

    Intent intent = getIntent();
    if (null != intent) {
      profile = Utils.toIntValue(intent.getStringExtra("profile"), 0);
      certification = Utils.toIntValue(intent.getStringExtra("certification"), 0);
      payAccount = Utils.toIntValue(intent.getStringExtra("pay_account"), 0);
      interactionId = intent.getStringExtra("interaction_id");
      userId = intent.getStringExtra("user_id");
      circleId = intent.getStringExtra("circle_id");
      matchOrderId = intent.getStringExtra("match_order_id");
    }

    backBtnView = (ImageView) findViewById(R.id.backBtn);
    backBtnView.setOnClickListener(activityListener);
    finishBtnView = (TextView) findViewById(R.id.finishBtn);
    finishBtnView.setOnClickListener(activityListener);

    mGridView = (GridView) findViewById(R.id.child_grid);

    // Reads the launch intent again; paths whose file no longer exists are dropped, so a stale
    // path never reaches the grid.
    Intent data = getIntent();
    List<String> mlist = data.getStringArrayListExtra("data");
    if (mlist != null && mlist.size() > 0) {
      for (String str : mlist) {
        File file = new File(str);
        if (file.exists()) {
          list.add(str);
        }
      }
    }

    // The adapter also receives the three flags, and its selected indexes are later resolved back
    // to paths through getItem.
    adapter = new UserPhotoChildAdapter(context, list, mGridView, profile, certification, payAccount);
    mGridView.setAdapter(adapter);
    // An empty list still gets an adapter; the toast only tells the user there is nothing to pick.
    if (list == null || list.size() == 0) {
      Toast.makeText(context, getResources().getString(R.string.data_empty), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

  }

  private View.OnClickListener activityListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      if (R.id.backBtn == v.getId()) {
        back();

      } else if (R.id.finishBtn == v.getId()) {

        // Each selected index is resolved to its path, which is stored as both key and value, so a
        // path selected twice is stored once.
        List<Integer> selectItems = adapter.getSelectItems();

        if (selectItems.size() > 0) {
          for (Integer index : selectItems) {
            String fullPath = adapter.getItem(index).toString();

            // This chain and the launch chain below must test the same conditions in the same
            // order. Otherwise paths would land in one activity's map while another activity
            // opens. For example, profile "1" with a circle_id goes to MyPhotosActivity in both.
            if (1 == profile) {
              MyPhotosActivity.userPhotos.put(fullPath, fullPath);

            } else if (1 == certification) {
              CertificationPhotoActivity.userPhotos.put(fullPath, fullPath);

            } else if (1 == payAccount) {
              PayAccountSettingsActivity.userPhotos.put(fullPath, fullPath);

            } else if (!Utils.isNullOrEmpty(circleId)) {
              GroupActivity.userPhotos.put(fullPath, fullPath);

            } else if (!Utils.isNullOrEmpty(interactionId) || !Utils.isNullOrEmpty(userId)) {
              MyInteractionItemActivity.userPhotos.put(fullPath, fullPath);

            } else if (!Utils.isNullOrEmpty(matchOrderId)) {
              MyMatchOrderInteractionsActivity.userPhotos.put(fullPath, fullPath);

            } else {
              AddUserPhotoActivity.userPhotos.put(fullPath, fullPath);
            }
          }
        }

        // Sent to every target even when nothing was selected, in which case the target opens with
        // add_photo set but no new entries.
        Bundle b = new Bundle();
        b.putString("add_photo", "" + LesConst.YES);

        if (1 == profile) {

          Intent intent = new Intent(context, MyPhotosActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else if (1 == certification) {

          Intent intent = new Intent(context, CertificationPhotoActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else if (1 == payAccount) {

          Intent intent = new Intent(context, PayAccountSettingsActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else if (!Utils.isNullOrEmpty(circleId)) {

          // In the circle branch the interaction id, if present, is passed as item_id alongside
          // circle_id.
          if (!Utils.isNullOrEmpty(interactionId)) {
            b.putString("item_id", interactionId);
          }

          if (!Utils.isNullOrEmpty(circleId)) {
            b.putString("circle_id", circleId);
          }

          Intent intent = new Intent(context, GroupActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else if (!Utils.isNullOrEmpty(interactionId) || !Utils.isNullOrEmpty(userId)) {

          // Either id alone is enough to reach MyInteractionItemActivity; each id that is present
          // is passed on, interaction_id as item_id.
          if (!Utils.isNullOrEmpty(interactionId)) {
            b.putString("item_id", interactionId);
          }

          if (!Utils.isNullOrEmpty(userId)) {
            b.putString("user_id", userId);
          }

          Intent intent = new Intent(context, MyInteractionItemActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else if (!Utils.isNullOrEmpty(matchOrderId)) {

          if (!Utils.isNullOrEmpty(matchOrderId)) {
            // The match order id reaches MyMatchOrderInteractionsActivity as order_id.
            b.putString("order_id", matchOrderId);
          }

          Intent intent = new Intent(context, MyMatchOrderInteractionsActivity.class);
          intent.putExtras(b);
          startActivity(intent);

        } else {

          Intent intent = new Intent(context, AddUserPhotoActivity.class);
          intent.putExtras(b);
          startActivity(intent);
        }

        // Finishing after the target starts removes this picker from the back stack.
        UserPhotoUploadDirPhotosActivity.this.finish();
      }
    }
  };
}
