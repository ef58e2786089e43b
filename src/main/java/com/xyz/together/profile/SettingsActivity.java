/*
 * Settings screen that routes each row tap through one shared click listener, sends signed-out
 * users to a login prompt for most rows, and puts logout and account deletion behind confirmation
 * dialogs. When the user is signed in, onCreate shows the logout and delete controls and starts
 * PullProfileThread. That thread calls pullProfileData to fill a Message from the profile web
 * service and posts it to profileHandler. The handler passes the returned profile JSON to
 * displayUserInfo, which shows the masked bound phone number in bondView.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.HelpActivity;
import com.xyz.together.MoreAppsActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.webservice.endpoint.RequestWS;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsActivity extends ActivityBase
{
    /**
     * Held so the anonymous listeners, the handler and the worker thread can use the activity as a
     * Context without writing SettingsActivity.this.
     */
    private final Context context = this;
    
    private ImageView backBtnView;
    
    private RelativeLayout certWrapView;
    private RelativeLayout browseHistoryWrapView;
    private RelativeLayout digitalQualityBoxView;
    private RelativeLayout payAccountBoxView;
    private RelativeLayout guaranteeBoxView;
    private RelativeLayout personalityWrapView;
    private RelativeLayout bindMobileWrapView;
    /**
     * Display-only label with no click listener; displayUserInfo makes it visible only when the
     * profile carries a non-empty phone.
     */
    private TextView bondView;
    
    private RelativeLayout editAboutMeWrapView;
    private RelativeLayout editInfoWrapView;
    private RelativeLayout editLocationWrapView;
    private RelativeLayout updatePhotoWrapView;
    private RelativeLayout chgPassWrapView;
    private RelativeLayout helpWrapView;
    private RelativeLayout languagesWrapView;
    private RelativeLayout moreAppsWrapView;
    private RelativeLayout queryBoxView;
    
    private RelativeLayout logoutWrapView;
    private Button deleteAccountView;
    
    /**
     * Both dialogs are built on their first use and then reused for the life of the activity.
     */
    private CommonDialog logoutComfirmDialogView;
    private CommonDialog deleteAccountComfirmDialogView;
    
    /**
     * Receives the single Message that PullProfileThread sends after the profile request; it is
     * assigned in onCreate before the thread is started.
     */
    private Handler profileHandler;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        
        // These banner fields are not declared in this class; they are assigned before
        // initBanner() runs, and the close-ads button uses rootActivityListener rather than this
        // class's activityListener.
        bannerContainerBoxView = (FrameLayout) this.findViewById(R.id.bannerContainerBox);
        bannerContainerView = (RelativeLayout) this.findViewById(R.id.bannerContainer);
        initBanner();
        shutAdsBtnView = (ImageView) this.findViewById(R.id.shutAdsBtn);
        shutAdsBtnView.setOnClickListener(rootActivityListener);
        
        // Every tappable row below gets the same activityListener, which tells them apart by view
        // id, so a new row needs both a binding here and a branch there.
        certWrapView = (RelativeLayout) this.findViewById(R.id.certWrap);
        certWrapView.setOnClickListener(activityListener);
        
        browseHistoryWrapView = (RelativeLayout) this.findViewById(R.id.browseHistoryWrap);
        browseHistoryWrapView.setOnClickListener(activityListener);
        
        digitalQualityBoxView = (RelativeLayout) this.findViewById(R.id.digitalQualityBox);
        digitalQualityBoxView.setOnClickListener(activityListener);
        
        payAccountBoxView = (RelativeLayout) this.findViewById(R.id.payAccountBox);
        payAccountBoxView.setOnClickListener(activityListener);
        
        guaranteeBoxView = (RelativeLayout) this.findViewById(R.id.guaranteeBox);
        guaranteeBoxView.setOnClickListener(activityListener);
        
        personalityWrapView = (RelativeLayout) this.findViewById(R.id.personalityWrap);
        personalityWrapView.setOnClickListener(activityListener);
        
        bindMobileWrapView = (RelativeLayout) this.findViewById(R.id.bindMobileWrap);
        bindMobileWrapView.setOnClickListener(activityListener);
        
        bondView = (TextView) this.findViewById(R.id.bond);
        
        editAboutMeWrapView = (RelativeLayout) this.findViewById(R.id.editAboutMeWrap);
        editAboutMeWrapView.setOnClickListener(activityListener);
        
        editInfoWrapView = (RelativeLayout) this.findViewById(R.id.editInfoWrap);
        editInfoWrapView.setOnClickListener(activityListener);
        
        editLocationWrapView = (RelativeLayout) this.findViewById(R.id.editLocationWrap);
        editLocationWrapView.setOnClickListener(activityListener);
        
        updatePhotoWrapView = (RelativeLayout) this.findViewById(R.id.updatePhotoWrap);
        updatePhotoWrapView.setOnClickListener(activityListener);
        
        chgPassWrapView = (RelativeLayout) this.findViewById(R.id.chgPassWrap);
        chgPassWrapView.setOnClickListener(activityListener);
        
        helpWrapView = (RelativeLayout) this.findViewById(R.id.helpWrap);
        helpWrapView.setOnClickListener(activityListener);
        
        languagesWrapView = (RelativeLayout) this.findViewById(R.id.languagesWrap);
        languagesWrapView.setOnClickListener(activityListener);
        
        moreAppsWrapView = (RelativeLayout) this.findViewById(R.id.moreAppsWrap);
        moreAppsWrapView.setOnClickListener(activityListener);
        
        queryBoxView = (RelativeLayout) this.findViewById(R.id.queryBox);
        queryBoxView.setOnClickListener(activityListener);
        
        logoutWrapView = (RelativeLayout) this.findViewById(R.id.logoutWrap);
        logoutWrapView.setOnClickListener(activityListener);
        
        deleteAccountView = (Button) this.findViewById(R.id.deleteAccount);
        deleteAccountView.setOnClickListener(activityListener);
        
        // Reads the outcome from msg.what and the payload from the message's Bundle; statuses
        // other than LesConst.YES are ignored, and any exception while handling is swallowed,
        // leaving the screen unchanged.
        profileHandler = new MessageHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                try
                {
                    int status = msg.what;
                    Bundle data = msg.getData();
                    
                    if (LesConst.YES == status)
                    {
                        // The profile arrives as a JSON string under "user_info"; if it is null or
                        // empty, the error keys are checked instead.
                        String jsonProfile = data.getString("user_info");
                        
                        if (!Utils.isNullOrEmpty(jsonProfile))
                        {
                            SettingsActivity.this.displayUserInfo(jsonProfile);
                        }
                        else
                        {
                            String error404 = data.getString(LesConst.ERROR_404);
                            
                            // The 404 text is toasted only when no 500 error is present and the
                            // 404 text is non-empty. For example, a Bundle with only a 404 message
                            // shows that message, while one carrying both a 404 and a 500 entry
                            // shows nothing.
                            if (Utils.isNullOrEmpty(data.getString(LesConst.ERROR_500)) && !Utils.isNullOrEmpty(error404))
                            {
                                Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (Exception e)
                {}
            }
        };
        // For a signed-out user the logout row and delete button keep the visibility set in the
        // layout, and no profile request is made.
        if (AppConst.userState.isLoggedIn())
        {
            logoutWrapView.setVisibility(View.VISIBLE);
            deleteAccountView.setVisibility(View.VISIBLE);
            new PullProfileThread().start();
        }
    }
    
    /**
     * A single if/else chain on the clicked view's id. Most branches check
     * AppConst.userState.isLoggedIn() and call popupLoginWindow(null) instead of navigating when
     * the user is signed out. Back, browse history, help, languages and more apps need no login.
     */
    View.OnClickListener activityListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (R.id.backBtn == v.getId())
            {
                SettingsActivity.this.back();
            }
            else if (R.id.certWrap == v.getId())
            {
                // This branch sets the pattern most branches below follow: start the target screen
                // when signed in, otherwise show the login window and start nothing.
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, StartCertActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.browseHistoryWrap == v.getId())
            {
                // Opens without a login check, unlike the account-specific rows.
                Intent intent = new Intent(context, MyTweetBrowseHistoryActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
            else if (R.id.digitalQualityBox == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, TransactionQualitySettingsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.payAccountBox == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, PayAccountSettingsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.guaranteeBox == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, DepositSettingsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.personalityWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    // The personality row opens AISettingsActivity, while the edit-info row
                    // further down opens PersonalitySettingsActivity; row ids and target screens
                    // do not share names.
                    Intent intent = new Intent(context, AISettingsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.bindMobileWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, BindMobileActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.editAboutMeWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, EditAboutMeActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.editInfoWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, PersonalitySettingsActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.editLocationWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, LivingCitySetActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.chgPassWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, PassActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.updatePhotoWrap == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, MyPhotosActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.helpWrap == v.getId())
            {
                Intent intent = new Intent(context, HelpActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
            else if (R.id.languagesWrap == v.getId())
            {
                // Language choice is handled by pickLanguages() rather than a separate screen.
                SettingsActivity.this.pickLanguages();
            }
            else if (R.id.moreAppsWrap == v.getId())
            {
                Intent intent = new Intent(context, MoreAppsActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
            else if (R.id.queryBox == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    Intent intent = new Intent(context, MyFeedbacksActivity.class);
                    SettingsActivity.this.startActivity(intent);
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.logoutWrap == v.getId())
            {
                // Logout and delete only open their confirmation dialogs for a signed-in user; a
                // signed-out tap shows the login window instead.
                if (AppConst.userState.isLoggedIn())
                {
                    popupLogoutComfirmDialog();
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
            else if (R.id.deleteAccount == v.getId())
            {
                if (AppConst.userState.isLoggedIn())
                {
                    popupDeleteAccountComfirmDialog();
                }
                else
                {
                    popupLoginWindow(null);
                }
            }
        }
    };
    
    /**
     * The layout is inflated on every call, but it only becomes the dialog's content when the
     * dialog is first created; later calls reuse that dialog. The tip text and both button
     * listeners are set again on each call, and setOnClickListener replaces the earlier listener,
     * so repeated opens do not stack handlers.
     */
    private void popupLogoutComfirmDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View confirmDialog = inflater.inflate(R.layout.confirm_dialog_cc, null);
        
        if (logoutComfirmDialogView == null)
        {
            logoutComfirmDialogView = new CommonDialog(context, confirmDialog);
        }
        
        ((TextView) logoutComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.logout_notice));
        
        ((TextView) logoutComfirmDialogView.findViewById(R.id.actCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logoutComfirmDialogView.cancel();
            }
        });
        
        ((TextView) logoutComfirmDialogView.findViewById(R.id.actConfirm)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed and the toast is shown before logout() is called, so the
                // "done" message appears whatever logout() then does.
                logoutComfirmDialogView.cancel();
                Toast.makeText(context, R.string.logout_done, Toast.LENGTH_SHORT).show();
                SettingsActivity.this.logout();
            }
        });
        
        logoutComfirmDialogView.show();
    }
    
    /**
     * Follows the same lazy-create-then-reuse steps as the logout dialog, with the delete warning
     * as tip text and deleteAccount() as the confirm action.
     */
    private void popupDeleteAccountComfirmDialog()
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View confirmDialog = inflater.inflate(R.layout.confirm_dialog_cc, null);
        
        if (deleteAccountComfirmDialogView == null)
        {
            deleteAccountComfirmDialogView = new CommonDialog(context, confirmDialog);
        }
        
        ((TextView) deleteAccountComfirmDialogView.findViewById(R.id.tipText)).setText(getResources().getString(R.string.delete_account_warning));
        
        ((TextView) deleteAccountComfirmDialogView.findViewById(R.id.actCancel)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                deleteAccountComfirmDialogView.cancel();
            }
        });
        
        ((TextView) deleteAccountComfirmDialogView.findViewById(R.id.actConfirm)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The account-deleted toast is shown before deleteAccount() runs, so it does not
                // reflect that call's outcome.
                deleteAccountComfirmDialogView.cancel();
                Toast.makeText(context, R.string.account_deleted, Toast.LENGTH_SHORT).show();
                SettingsActivity.this.deleteAccount();
            }
        });
        
        deleteAccountComfirmDialogView.show();
    }
    
    /**
     * Keeps the network request off the thread that created the views; the Message is sent to
     * profileHandler even when pullProfileData hits an exception, in which case it holds whatever
     * was set before the failure.
     */
    class PullProfileThread extends Thread
    {
        @Override
        public void run()
        {
            Message msg = new Message();
            SettingsActivity.this.pullProfileData(msg);
            profileHandler.sendMessage(msg);
        }
    }
    
    /**
     * Fills the given Message in place and does not return it; exceptions are printed and leave
     * the Message as it was at that point.
     */
    private void pullProfileData(Message msg)
    {
        try
        {
            // The previous login time is read first, and then the file is overwritten with the
            // current time before the request is made. The stored time therefore advances even if
            // the request later fails. For example, if the file held time A, A is sent as
            // last_login and the file now holds the current time.
            String last_login = Utils.readFile("last_login.together.ini");
            
            Utils.saveFile("last_login.together.ini", Utils.getCurrentTime());
            
            Map<String, Object> params = new HashMap<String, Object>();
            
            // When no earlier value exists (null or empty), the parameter is left out rather than
            // sent blank.
            if (!Utils.isNullOrEmpty(last_login))
            {
                params.put("last_login", last_login);
            }
            
            RequestWS req = new RequestWS();
            
            // The endpoint is the service root with "/profile/myprofile" appended; params holds at
            // most the one last_login entry.
            String rsp = req.request(context, params, LesConst.WEB_SERVICE_ROOT + "/profile/myprofile");
            
            // Transfers the response into msg; the handler expects msg.what to carry the status
            // and the Bundle to carry "user_info" or the 404/500 error entries.
            MsgWrapper.wrap(rsp, msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Expects a JSON object with a "phone" field. With org.json, getString throws when the key is
     * absent, which is caught here and leaves bondView unchanged.
     */
    private void displayUserInfo(String json)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(json);
            String phone = jsonObj.getString("phone");
            
            if (!Utils.isNullOrEmpty(phone))
            {
                bondView.setVisibility(View.VISIBLE);
                // Each "#" in the current_bind string is replaced by the masked phone. For
                // example, a template "Bound: #" becomes "Bound: " followed by
                // Utils.addPhoneMask(phone).
                bondView.setText(getString(R.string.current_bind).replace("#", Utils.addPhoneMask(phone)));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
}
