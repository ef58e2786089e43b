/*
 * Shows, one page at a time, the list returned by the /profile/myblacklist web service, and lets
 * the user remove entries from it. Each request runs on a background thread that fills a Message
 * through MsgWrapper and sends it to a main-thread Handler, which draws rows through
 * BlackListAdapter and sets up the previous/next pager. The fields start and resultCount hold the
 * paging state: click handlers move start, pullData sends it as the offset, and the pager reads
 * both. A removal first asks for confirmation, then calls /profile/blockunblock with the chosen
 * user id and refetches from the first page.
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

import com.xyz.adapter.BlackListAdapter;
import com.xyz.app.constant.AppConst;
import com.xyz.app.constant.LesConst;
import com.xyz.assistant.MsgWrapper;
import com.xyz.assistant.Utils;
import com.xyz.box.CommonDialog;
import com.xyz.together.LoginActivity;
import com.xyz.together.R;
import com.xyz.together.base.ActivityBase;
import com.xyz.together.user.UserHomeActivity;
import com.xyz.together.webservice.endpoint.RequestWS;
import com.xyz.together.webservice.endpoint.profile.SendMsgWS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * pageSize and msgHandler are read here but not declared in this class, so they are inherited.
 */
public class MyBlackListActivity extends ActivityBase{	
    /**
     * Kept as a field because inside the anonymous handlers, threads and listeners below, this
     * would refer to the inner object, not the activity.
     */
    private final Context context = this;
    
    private ImageView backBtnView;	
    private Handler respHandler;
    private Handler pagerHandler;
    private LinearLayout dataLoadingBoxView;
	private ScrollView resultsInfoBoxView;	
	private LinearLayout loadFailedBoxView;
	private TextView loadFailedTextView;
	private ImageView refreshBtnView;
	private LinearLayout resultListBoxView;
    private LinearLayout resultsPagerBoxView;
	private Button prevBtnView;
	private Button nextBtnView;
	/**
	 * Zero-based offset of the first row on the current page; pullData sends it as "s", and the
	 * pager and the prev/next clicks move it.
	 */
	private int start = 0;
	/**
	 * Total number of entries reported by the server, not the number of rows on the current page.
	 */
	private int resultCount = 0;
	private BlackListAdapter adapter;
	private Handler removeHandler;
	private CommonDialog delComfirmDialogView;
	/**
	 * Id read from the tag of the tapped remove control and held until the confirm button of the
	 * dialog is pressed.
	 */
	private String userId = null;
	/**
	 * Static, so it is measured once and then shared by every instance of this activity.
	 */
	private static int windowWidth = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_black_list);
                

        backBtnView = (ImageView) this.findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);
        dataLoadingBoxView = (LinearLayout) this.findViewById(R.id.dataLoadingBox);		
        resultsInfoBoxView = (ScrollView) this.findViewById(R.id.scrollBox);		
        loadFailedBoxView= (LinearLayout) this.findViewById(R.id.loadFailedBox);		
        loadFailedTextView = (TextView) this.findViewById(R.id.loadFailedText);		
        refreshBtnView = (ImageView) this.findViewById(R.id.refreshBtn);   
        refreshBtnView.setOnClickListener(activityListener);
        resultListBoxView = (LinearLayout) this.findViewById(R.id.resultListBox);         
        resultsPagerBoxView = (LinearLayout) this.findViewById(R.id.resultsPagerBox);     	        
        prevBtnView = (Button) this.findViewById(R.id.prevBtn);	        
        prevBtnView.setOnClickListener(activityListener);     	        
        nextBtnView = (Button) this.findViewById(R.id.nextBtn);	               
        nextBtnView.setOnClickListener(activityListener);
		
		// Handles the first load and any reload: it hides the spinner, then either renders the
		// page and pager or picks one error path.
		respHandler = new MessageHandler() {
		    public void handleMessage(Message msg) {        	
            	try{    
    	            dataLoadingBoxView.setVisibility(View.GONE);
    	            
    				int result = msg.what;		
    				Bundle respB = msg.getData();  				    			
    				// On success the list is drawn before the pager, because readResults sets
    				// resultCount, which parseResultsPager reads.
    				if(result == LesConst.YES) {
    					readResults(respB);                    			                    				
                        parseResultsPager(respB);
    				}else{
    				    // The error keys are checked in a fixed order: a non-empty logged-in value
    				    // opens the login screen, then a 404 message, then a 500 message, and if
    				    // none is set the connection-unavailable box is shown.
    				    String loggedIn = respB.getString(LesConst.LOGGED_IN);
    					if(Utils.isNullOrEmpty(loggedIn)){
    					    String error404 = respB.getString(LesConst.ERROR_404);
                            if(Utils.isNullOrEmpty(error404)){
                                String error500 = respB.getString(LesConst.ERROR_500);
                                if(Utils.isNullOrEmpty(error500)){
                                    loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));  
                                    loadFailedBoxView.setVisibility(View.VISIBLE); 
                                }else{
                                    Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                                    // Server errors only show a toast and return, leaving the
                                    // failure box in whatever state it was in.
                                    return;
                                }
                            }else{
                                Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
                                return;
                            }					        
    					}else{//Not login
    					    Bundle extras = new Bundle();
    						extras.putString("tip", getString(R.string.not_login_tip));							
                            Intent intent = new Intent(context, LoginActivity.class);							
                            intent.putExtras(extras);
                            startActivity(intent);  
    					}                            					    	
    				}    				    				
            	}catch(Exception e){                					
                    // Any exception while rendering, such as unparseable data, shows the
                    // data-unloaded text in the failure box.
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));  
                    loadFailedBoxView.setVisibility(View.VISIBLE); 
                }      					
            }
		};
		
		// Same handling as respHandler; it receives the results of pageRequest when the user pages
		// forward or back.
		pagerHandler = new MessageHandler() {
		    public void handleMessage(Message msg) {        	
            	try{    
    	            dataLoadingBoxView.setVisibility(View.GONE);
    	            
    				int result = msg.what;		
    				Bundle respB = msg.getData();  				    			
    				if(result == LesConst.YES) {
    					readResults(respB);                    			                    				
                        parseResultsPager(respB);
    				}else{
    				    String loggedIn = respB.getString(LesConst.LOGGED_IN);
    					if(Utils.isNullOrEmpty(loggedIn)){
    					    String error404 = respB.getString(LesConst.ERROR_404);
                            if(Utils.isNullOrEmpty(error404)){
                                String error500 = respB.getString(LesConst.ERROR_500);
                                if(Utils.isNullOrEmpty(error500)){
                                    loadFailedTextView.setText(getResources().getString(R.string.CONN_NOT_AVAILABLE));  
                                    loadFailedBoxView.setVisibility(View.VISIBLE); 
                                }else{
                                    Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }else{
                                Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
                                return;
                            }					        
    					}else{//Not login
    					    Bundle extras = new Bundle();
    						extras.putString("tip", getString(R.string.not_login_tip));							
                            Intent intent = new Intent(context, LoginActivity.class);							
                            intent.putExtras(extras);
                            startActivity(intent);  
    					}                            					    	
    				}    				    				
            	}catch(Exception e){                					
                    loadFailedTextView.setText(getResources().getString(R.string.DATA_UNLOADED));  
                    loadFailedBoxView.setVisibility(View.VISIBLE); 
                }      					
            }
		};
		// Started only after both handlers are assigned, since the thread sends its result to
		// respHandler.
		new PullThread().start();	
        		
		// Handles the reply to a removal: on success it shows a toast and reloads the list;
		// otherwise it uses the same key order as the load handlers, but reports every failure as
		// a toast.
		removeHandler = new MessageHandler() {
            public void handleMessage(Message msg) {
                try{                     
                    int result = msg.what;      
                    Bundle respB = msg.getData();                            
                    if(result == LesConst.YES) {
                        Toast.makeText(context, getResources().getString(R.string.removed), Toast.LENGTH_SHORT).show();
                        // The reload resets start to 0, so after a removal the user is back on the
                        // first page.
                        reloadCurrentPage();
                    }else{
                        String loggedIn = respB.getString(LesConst.LOGGED_IN);
                        if(Utils.isNullOrEmpty(loggedIn)){
                            String error404 = respB.getString(LesConst.ERROR_404);
                            if(Utils.isNullOrEmpty(error404)){
                                String error500 = respB.getString(LesConst.ERROR_500);
                                if(Utils.isNullOrEmpty(error500)){
                                    // No failure box here; the list stays on screen and only a
                                    // toast reports the missing connection.
                                    Toast.makeText(context, getResources().getString(R.string.CONN_NOT_AVAILABLE), Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(context, error500, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }else{
                                Toast.makeText(context, error404, Toast.LENGTH_SHORT).show();
                                return;
                            }                           
                        }else{//Not login
                            Bundle extras = new Bundle();
                            extras.putString("tip", getString(R.string.not_login_tip));                         
                            Intent intent = new Intent(context, LoginActivity.class);                           
                            intent.putExtras(extras);
                            startActivity(intent);  
                        }                                                      
                    }                       
                }catch(Exception e){                                    
                    Toast.makeText(context, getResources().getString(R.string.DATA_UNLOADED), Toast.LENGTH_SHORT).show();
                }      
            }
        };
        
	}
	
	/**
	 * Initial fetch run off the main thread; it blocks on the network and then posts the filled
	 * Message to respHandler.
	 */
	class PullThread extends Thread
	{		
		public void run()
		{ 			
			Message msg = new Message();
			pullData(msg);
			respHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Runs on a worker thread and fills msg in place; the caller then sends it to a handler.
	 */
	private void pullData(Message msg){		
		try{		 
			Map<String, String> rawParams = new HashMap<String, String>();
			// s is the current offset and l the page size, so each page request fetches its own page.
			rawParams.put("s", start + "");
			rawParams.put("l", pageSize + "");
			
			RequestWS ws = new RequestWS();				
			// Blocking call, which is why each caller runs it on its own thread.
			String response = ws.request(context, rawParams, LesConst.WEB_SERVICE_ROOT + "/profile/myblacklist");	        
			// MsgWrapper turns the response into msg.what and a data Bundle, which the handlers
			// read through LesConst and AppConst keys.
			MsgWrapper.wrap(response, msg);		 				
		}catch(Exception e){
			// If the request or wrapping throws, msg stays as it was created, and the caller still
			// sends it to its handler.
			e.printStackTrace(); 
		}				
	}
	
	/**
	 * Despite its name, it fetches the first page, because start is reset to 0 before the request.
	 */
	private void reloadCurrentPage(){
	    start = 0;
	    new Thread(){
            public void run(){          
                Message msg = new Message();
                pullData(msg);
                respHandler.sendMessage(msg);
            }
        }.start();
	}
	
	private void readResults(Bundle respB){      
        // The local value is parsed from the response and copied into the field before the pager
        // reads it.
        int resultCount = Utils.toIntValue(respB.getString(AppConst.RESULT_COUNT));
        this.resultCount = resultCount;
        
        // Old rows are removed first, so a response with no list leaves an empty list plus the
        // no-data notice.
        resultListBoxView.removeAllViews();
        
        String resultList = respB.getString(AppConst.RESULT_LIST);        
        // A missing list key is treated like an empty result: the no-data text with the warning
        // icon.
        if(resultList != null){
            listResults(resultList);
        }else{
            loadFailedTextView.setText(getResources().getString(R.string.noData)); 
            refreshBtnView.setImageResource(R.drawable.icon_warn);   
            loadFailedBoxView.setVisibility(View.VISIBLE); 
        }       
    }
	
	/**
	 * Decides which pager buttons show from pageSize, resultCount and start. Example with pageSize
	 * 10: 8 results hides the pager, 15 results shows a single button, and 25 results can show
	 * both.
	 */
	private void parseResultsPager(final Bundle respB){        
	    if(windowWidth == 0){
            windowWidth = Utils.getWindowWidth(this);
        }
        // Case of more than one page but less than two full ones, so only one button is needed.
        // Example with pageSize 10 and 15 results: at start 0 it shows next labelled with the
        // remaining 5, and at start 10 it shows prev labelled 10; either way the button takes the
        // full window width.
        if(this.pageSize < resultCount && resultCount < this.pageSize * 2){//hide next or prev
            resultsPagerBoxView.setVisibility(View.VISIBLE); 
            if(start == 0){//hide prev
                prevBtnView.setVisibility(View.GONE);                
                // The label is built from Chinese text around a count; here the count is the rows
                // left after the first page, not pageSize.
                nextBtnView.setText("下" + (resultCount - pageSize) + "条");
                nextBtnView.setVisibility(View.VISIBLE);
                nextBtnView.setWidth(windowWidth);
            }else{//hide next                 
                prevBtnView.setVisibility(View.VISIBLE); 
                prevBtnView.setWidth(windowWidth);
                prevBtnView.setText("上" + pageSize + "条");
                nextBtnView.setVisibility(View.GONE);
            }
        }else{
            // With at least two full pages, prev is hidden at start 0 and next is hidden on the
            // last page. When both are shown they split the window width in half.
            if(resultCount >= this.pageSize * 2){//display next and/or prev
                resultsPagerBoxView.setVisibility(View.VISIBLE); 
                boolean existPrev = false;
                if(start == 0){
                    prevBtnView.setVisibility(View.GONE); 
                }else{
                    prevBtnView.setVisibility(View.VISIBLE); 
                    prevBtnView.setText("上" + pageSize + "条");
                    existPrev = true;
                }              
                
                boolean existNext  = false;
                // At start 20 with 25 results, 20 + 10 >= 25, so this is the last page and next is
                // hidden.
                if(start + pageSize >= resultCount){
                    nextBtnView.setVisibility(View.GONE);
                }else{
                    nextBtnView.setVisibility(View.VISIBLE);
                    nextBtnView.setText("下" + pageSize + "条");
                    existNext = true;
                }
                
                if(existPrev && existNext){
                    prevBtnView.setWidth(windowWidth / 2);
                    nextBtnView.setWidth(windowWidth / 2);
                }else if(existPrev){
                    prevBtnView.setWidth(windowWidth);
                }else if(existNext){
                    nextBtnView.setWidth(windowWidth);
                }                
            }else{
                // Reached when resultCount <= pageSize, for example 10 results with pageSize 10,
                // so one page holds everything.
                resultsPagerBoxView.setVisibility(View.GONE); 
            }  
        }
	}
	
	/**
	 * Parses the JSON array of entries and adds one view per entry to resultListBoxView; the
	 * caller has already cleared it.
	 */
	private void listResults(String resultList){
		resultListBoxView.setVisibility(View.VISIBLE);
		loadFailedBoxView.setVisibility(View.GONE);
		try{		    
			JSONArray resultArray = new JSONArray(resultList);
			if(resultArray.length() == 0){
                loadFailedTextView.setText(getResources().getString(R.string.noData)); 
                refreshBtnView.setImageResource(R.drawable.icon_warn);   
                loadFailedBoxView.setVisibility(View.VISIBLE);
            }else{
                refreshBtnView.setImageResource(R.drawable.refresh1);   
                loadFailedBoxView.setVisibility(View.GONE);
            }
			
			// activityListener is passed to the adapter so that the remove, photo and name
			// controls on each row report their clicks to this activity's onClick.
			adapter = new BlackListAdapter(context, activityListener, resultArray, true);
			adapter.addViews();
			List<View> views = adapter.getItems();		
			if(views != null && views.size() > 0){	
				for(int i = 0; i < views.size(); i++){
					View item = views.get(i);
					// Adding at index i keeps the rows in the order the adapter returned them.
					resultListBoxView.addView(item, i);
				}
			}
			// Posted so the scroll to the top runs after the new rows are laid out; a direct call
			// could run before the content height is known.
			resultsInfoBoxView.post(new Runnable(){
                @Override
                public void run() {
                    resultsInfoBoxView.scrollTo(0, 0);
                }
            });
		}catch(Exception e){}
	}	
	
	/**
	 * Fetches the page at the current start on a worker thread, with the spinner shown and the old
	 * rows cleared meanwhile.
	 */
	public void pageRequest() {
        // Because nextBtn clamps start to resultCount, start can equal resultCount here, and the
        // request is still sent.
        if(start <= resultCount){
            dataLoadingBoxView.setVisibility(View.VISIBLE);
            resultListBoxView.removeAllViews();          
            new Thread(){
                public void run(){
                    Message msg = new Message();
                    pullData(msg);
                    pagerHandler.sendMessage(msg);
                }
            }.start();         
        }      
    }
	
	/**
	 * One listener for the header buttons, the pager, the dialog buttons and the row controls,
	 * dispatched by view id.
	 */
	private View.OnClickListener activityListener = new View.OnClickListener(){
		@Override
		public void onClick(View view) {			
			if(R.id.backBtn == view.getId()){		
				back();
				
			}else if(R.id.removeItem == view.getId()){ 
                // The row's tag holds the user id, so the tag must be set on every removeItem
                // view.
                userId = view.getTag().toString();                
                popupComfirmDialog();            
			}else if(R.id.delCancel == view.getId()){                       
                delComfirmDialogView.cancel();                                 
            }else if(R.id.delConfirm == view.getId()){                       
                // Uses the id saved when the remove control was tapped, since the dialog buttons
                // carry no tag of their own.
                removeItem(userId);                
            }else if(R.id.prevBtn == view.getId()){
                // Example with pageSize 10: from start 15 it goes to 5; from start 5 it is clamped
                // at 0, and prev is hidden.
                start = Math.max(start - pageSize, 0);	
                if(start == 0){
                    prevBtnView.setVisibility(View.GONE);
                }
                // This only sets visibility before the request; parseResultsPager sets the final
                // visibility, text and width once the page arrives.
                if(start + pageSize <= resultCount){
                    nextBtnView.setVisibility(View.VISIBLE);
                }                
                pageRequest();
                
            }else if(R.id.nextBtn == view.getId()){
                // Example with pageSize 10 and 25 results: from start 10 it goes to 20; from start
                // 20 the sum 30 is clamped to 25.
                start = Math.min(start + pageSize, resultCount);
                if(start >= resultCount){
                    nextBtnView.setVisibility(View.GONE);
                }
                if(start >= pageSize){
                    prevBtnView.setVisibility(View.VISIBLE);
                }
                pageRequest();
                
            }else if(R.id.userPhoto == view.getId()
                    || R.id.userName == view.getId()){
                // This local userId is separate from the field, so opening a profile does not
                // change the id waiting for removal.
                String userId = view.getTag().toString();
                Bundle extras = new Bundle();
                extras.putString("user_id", userId);            
                Intent intent = new Intent(context, UserHomeActivity.class);
                intent.putExtras(extras);
                startActivity(intent);
            }else if(R.id.refreshBtn == view.getId()){
                // Starts a new instance of this activity instead of refetching in place.
                Intent intent = new Intent(context, MyBlackListActivity.class);           
                startActivity(intent); 
            }
		}
	};
	
	/**
	 * Builds the dialog on the first call only and reuses it afterwards; the button listeners are
	 * set again each time it is shown.
	 */
	private void popupComfirmDialog() {	
	    View diaView = LayoutInflater.from(context).inflate(R.layout.confirm_del, null);  
	    // A layout is inflated on every call, but it is used only when the dialog is first
	    // created.
	    if(delComfirmDialogView == null){      
	        delComfirmDialogView = new CommonDialog(context, diaView); 
        }      
        // The button ids are looked up on the dialog itself, so the inflated layout must contain
        // delCancel and delConfirm.
        TextView cancelBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delCancel);
        cancelBtnView.setOnClickListener(activityListener);
        
        TextView confirmBtnView = (TextView) delComfirmDialogView.findViewById(R.id.delConfirm);
        confirmBtnView.setOnClickListener(activityListener);
        
        delComfirmDialogView.show();           
    }
	
	/**
	 * Sends the remove request on a worker thread; the reply goes to removeHandler, which reloads
	 * the list on success.
	 */
	private void removeItem(final String userId){
        new Thread(){
            public void run(){
                try{                 
                    Map<String, String> rawParams = new HashMap<String, String>();       
                    rawParams.put("user_id", "" + userId);            
                    
                    RequestWS ws = new RequestWS();                
                    String response = ws.request(context, rawParams, 
                            LesConst.WEB_SERVICE_ROOT + "/profile/blockunblock");   
                    Message msg = new Message(); 
                    MsgWrapper.wrap(response, msg);                                
                    removeHandler.sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace(); 
                }             
            }
        }.start();     
        // Runs right after the thread starts, so the dialog closes without waiting for the server
        // reply.
        delComfirmDialogView.cancel();    
    }
	
	/**
	 * Sends a message through SendMsgWS on a worker thread and passes the wrapped reply to
	 * msgHandler; an exception is only printed, and no reply is sent.
	 */
	public void answerMsgPoster(final String msgType, final String toId, final String msgAnswer) {       
        new Thread(){ 
            public void run(){ 
                try{ 
                    
                    String response = new SendMsgWS().request(context, null, msgType, toId, msgAnswer);
                    
                    Message msg = new Message(); 
                    MsgWrapper.wrap(response, msg);            
                    msgHandler.sendMessage(msg);
                }catch(Exception e){
                    e.printStackTrace();
                }               
            }
        }.start();
    }
	
}
