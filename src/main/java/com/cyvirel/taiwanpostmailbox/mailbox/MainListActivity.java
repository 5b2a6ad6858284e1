/*
 * Shows the records of one item type (mail box, post, ATM, iBox or agency) either as map markers
 * or as a list, switched by two buttons. onCreate reads the type from the intent and a saved
 * distance choice, sets up the drawer, map fragment and buttons, then calls startLoadIfNeeded. If
 * ItemSorter holds no records, startReadTask runs a per-type AsyncTask that reports back through
 * MessageHandler. A finished read reaches refreshView, which either fills a MailItemAdapter
 * (listMode 0) or runs a MarkerLoadTask that posts one message per marker and then a completion
 * message. readTask and mapTask stay non-null while a task runs and block new starts; ItemSorter
 * and Formats hold shared static data, location, distance and zoom.
 */
package com.cyvirel.taiwanpostmailbox.mailbox;

import android.annotation.SuppressLint;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvirel.taiwanpostmailbox.PreferencesFromXml;
import com.cyvirel.taiwanpostmailbox.R;

import app.core.AdManager;
import app.utils.AppUtils;
import app.utils.Formats;
import app.utils.ImageLoader;
import app.utils.ItemSorter;
import app.utils.ItemType;

import mailbox.MailItemAdapter;
import mailbox.MarkerLoadTask;

import tasks.AgencyTask;
import tasks.AtmTask;
import tasks.IBoxLoadTask;
import tasks.MailBoxTask;
import tasks.PostTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 郵局信箱、郵筒列表
 * 
 */
public class MainListActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, OnMapReadyCallback, LocationListener {
	private final static String TAG="TW_MailBox";
	
	/**
	 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
	 */
	private NavigationDrawerFragment navigationDrawerFragment;
	
	/**
	 * 資料項目屬性
	 */
	private ItemType itemType;
	
	/**
	 * 讀檔進度
	 */
	private ProgressBar progressBar=null;
	
	/**
	 * 可變換目錄發佈list
	 */
	private ListView listView;
		
	/**
	 * 列表模式
	 */
	private int listMode=1;
	
	/**
	 * 顯示地圖與列表模式的切換
	 */
	private Button leftButton=null;
	
	/**
	 * The right button switches to map mode (listMode 1); the left button switches to list mode
	 * (listMode 0).
	 */
	private Button rightButton=null;
	
	/**
	 * 目錄列表模式
	 */
	private LinearLayout listLayout=null;
	
	/**
	 * read task
	 */
	private AsyncTask<Void, Void, Boolean> readTask;
	
	/**
	 * 顯示地圖大頭針的task
	 */
	private MarkerLoadTask mapTask=null;
	
	/**
	 * 最近點選的selectedPos
	 */
	public int selectedPos=-1;
	
	/**
	 * handler
	 */
	private final MessageHandler handler = new MessageHandler();
	/**
	 * 關鍵字、目錄 index pos，從0開始計算
	 */
	private int keywordPos=1;

	/**
	 * adapter
	 */
	private MailItemAdapter adapter;


	/**
	 * 距離、數量顯示
	 */
	private TextView countText;


	/**
	 * 地圖fragment
	 */
	private MapFragment mapFragment;

	/**
	 * google map
	 */
	private GoogleMap map=null;

	/**
	 * marker鍵值
	 */
	private HashMap markerPositions=null;


	/**
	 * 更新左右目錄按鍵顯示與快取。
	 */
	private void setupButtons()
	{
		// The layout is looked up once and cached; the buttons and list view below are looked up
		// again on every call.
		if(listLayout==null)
		{
			listLayout=findViewById(R.id.id_list_layout);
		}
		
		if(listLayout!=null)
		{
			if(!listLayout.isShown())
			{
				listLayout.setVisibility(View.VISIBLE);
			}
		
			// Listeners are set again on each call, and each new listener replaces the one set
			// before, so repeated calls do not stack handlers.
			leftButton=findViewById(R.id.id_left_button);
			
			if(leftButton!=null)
			{
				leftButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Re-selecting list mode does nothing only if an adapter already exists,
						// so a press still rebuilds the list when the first build failed.
						if(listMode==0 && adapter!=null)
						{
							Log.d(TAG, "bypass due to same list mode.");
							return;
						}
						
						listMode=0;
						
						setupButtons();
						
						reloadData(false);
					}
				});
			}
			
			rightButton=findViewById(R.id.id_right_button);
			
			if(rightButton!=null)
			{
				rightButton.setOnClickListener(new View.OnClickListener() 
				{
					public void onClick(View v) 
					{
						// Map mode counts as already shown only when markers have been placed;
						// with no markers the press falls through and retries.
						if(listMode==1 && markerPositions!=null && markerPositions.size()>0)
						{
							Log.d(TAG,"bypass due to same list mode.");
							return;
						}
						
						listMode=1;
						
						// 無位置
						if(map==null || Formats.currentLocation==null)
						{
							// Without a map or a location the map is requested again; onMapReady
							// then calls refreshView, which draws the markers.
							setupButtons();

							initMapFragment();
						}						
						else
						{						
							setupButtons();
							
							reloadData(false);
						}
					}
				});
			}
		}
		
		// The list view is hidden in map mode so the map fragment underneath is visible.
		listView=findViewById(R.id.id_list_view);
		
		if(listMode==1)
			listView.setVisibility(View.GONE);
		else 
			listView.setVisibility(View.VISIBLE);
		
		updateModeButtons();

		// An empty message lets updateCountText fill in the distance or the item count itself.
		updateCountText("");		
	}
	
	
	/**
	 * 
	 * 更新標題顯示
	 */
	private void updateTitle(String msg)
	{
		// The title is built as optional distance, then item count, then a short type label, then
		// an optional saved date, with msg prefixed before a colon. Example: distance 5, 12 items,
		// mail box type and no msg gives "(5 km)12(" + short mail box label + ")" followed by the
		// date in parentheses.
		ActionBar actionBar = getSupportActionBar();
		
		if(actionBar==null)
		{
			return;
		}
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
			
		// title		
		String stitle="";
	
		// 前置距離
		if(Formats.searchDistance>0)
		{
			stitle+="("+Formats.searchDistance+" km)";
		}
		
		// The adapter count is used in list mode; otherwise the size of the shared position list
		// is shown, and with neither no count appears.
		if(adapter!=null)
		{
			stitle+=adapter.getCount();
		}
		else if(ItemSorter.getPositions()!=null)
		{
			stitle+=ItemSorter.getPositions().size();
		}

		if(itemType==ItemType.itemMailBox)// 一般信箱
		{
			stitle+="("+getString(R.string.str_mailbox_simple)+")";
		}
		else if(itemType==ItemType.itemPost)// 郵筒
		{
			stitle+="("+getString(R.string.str_post_simple)+")";
		}
		else if(itemType ==ItemType.itemATM)// ATM
		{
			stitle+="("+getString(R.string.str_atm_simple)+")";
		}
		else if(itemType ==ItemType.itemiBox)// 兩用郵筒
		{
			stitle+="("+getString(R.string.str_ibox_simple)+")";
		}
		else if(itemType ==ItemType.itemAgency)// 郵政代理店
		{
			stitle+="("+getString(R.string.str_agency_simple)+")";
		}
		
		if(msg!=null && !msg.isEmpty())
		{
			stitle=msg+":"+stitle;
		}

		// Each type reads its own stored date preference; a type matching no branch keeps the
		// empty string and gets no date suffix.
		String savedDate="";

		if(itemType==ItemType.itemMailBox)// 信箱
		{
			savedDate=AppUtils.getPrefString(this, "TW_MailBoxstr_json_perference_date_mailbox", "2019-12-20");
		}
		else if(itemType==ItemType.itemPost)// 郵筒
		{
			savedDate=AppUtils.getPrefString(this, "TW_MailBoxstr_json_perference_date_Post", "2019-12-20");
		}
		else if(itemType ==ItemType.itemATM)// ATM
		{
			savedDate=AppUtils.getPrefString(this, "TW_MailBoxstr_json_perference_date_ATM", "2019-12-20");
		}
		else if(itemType ==ItemType.itemiBox)// 兩用郵筒  
		{
			savedDate=AppUtils.getPrefString(this, "TW_MailBoxstr_json_perference_date_iBox", "2019-12-20");
		}
		else if(itemType ==ItemType.itemAgency)// 郵政代理店   
		{
			savedDate=AppUtils.getPrefString(this, "TW_MailBoxstr_json_perference_date_Agency", "2019-12-20");
		}
		
		if(savedDate!=null && !savedDate.isEmpty())
		{
			stitle=stitle+"("+savedDate+")";
		}		
	
		actionBar.setTitle(stitle);
	}
	
	
	/**
	 * 啟動讀地圖大頭針task
	 * 
	 * @param reload
	 */
	private synchronized void startMarkerTask(boolean reload)
	{
		// Markers are added to the map, so nothing can start until onMapReady has stored it.
		if(map==null)
		{
			Log.d(TAG, "bypass. map==null");
			return;
		}
		
		// 列表模式
		if(listMode!=1 && !reload)
		{
			Log.d(TAG, "bypass. i_list_mode != 1");
			return;
		}
		
		// Markers are built from the shared records, so a missing record set means there is
		// nothing to show yet.
		if(ItemSorter.getRecords()==null)
		{
			Log.e(TAG, "error data_save.get_arr_mailbox_post == null.");
			return;
		}
		
		// In map mode a running marker task is left to finish. Outside map mode this point is
		// reached only with reload true, and a running task is cancelled and replaced.
		if(listMode==1)
		{
			if(mapTask!=null)
			{
				Log.d(TAG, "bypass. add_marker_task != null.");
				return;
			}
		}
		else if(mapTask!=null)// cancel
		{
			mapTask.cancel(true);
			mapTask=null;
		}

		// Clearing first drops the old markers and the marker-to-position map; the new task
		// refills them through handler messages.
		clearMap();
		
		mapTask=new MarkerLoadTask(this,handler,itemType);
		
		mapTask.execute();
	}

	
	/**
	 * 隱藏progress dialog
	 */
	private void hideProgressBar()
	{
		if(progressBar!=null)
		{
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * clear color info
	 */
	private void clearMap()
	{
		// map.clear() removes every overlay, including the range circle drawn after markers load.
		if(map!=null)
		{
			map.clear();
		}

		if(markerPositions!=null)
		{
			markerPositions.clear();
			// Setting the map to null makes refreshView treat markers as missing and start a new
			// marker task.
			markerPositions=null;
		}
	}
	
	/**
	 * 當首次開啟或資料未讀時，開始讀取資料檔案。
	 */
	private boolean startLoadIfNeeded()
	{		
		// 已有作業執行中(TASK)
		if(readTask !=null)
		{
			// A non-null readTask means a download is in progress; starting another would replace
			// the reference the handler clears when that download ends.
			Log.e(TAG, "task !=null , bypass...");
			AppUtils.showToast(this, true, "task !=null , bypass...");
			return false;
		}

		// There are three cases: no records starts a download; records without positions builds
		// and validates a position list; both present refreshes the view at once.
		if(ItemSorter.getRecords()==null)
		{				
			startReadTask();			
		}		
		else if(ItemSorter.getPositions()==null)
		{
			// The list is rebuilt from the cached records for the current type, and a failed
			// validation shows an error instead of the data.
			ArrayList<Integer> jlist=ItemSorter.buildList(itemType, ItemSorter.getRecords());

			if(!ItemSorter.validateList(itemType, jlist))
			{
				AppUtils.showErrorDialog(this, getString(R.string.str_error_message_checksum_mismatch));
				hideProgressBar();
			}
		}
		else// 已經有資料，不用執行讀檔TASK，直接更新畫面
		{
			onLoadFinished();
		}
		
		return true;
	}

	/**
	 * 開啟內文
	 * 
	 * @param pos
	 * @param real_jpos
	 */
	private synchronized void openContent(int pos, int real_jpos)
	{
		// Both shared lists must exist, because ContentActivity is given indices into them.
		if(ItemSorter.getRecords()==null || ItemSorter.getPositions()==null)
		{
			return;
		}

		Intent intent = new Intent();
			
		intent.putExtra("str_item_type", itemType);		
		intent.setClass(this, ContentActivity.class);
			
		// A negative index is left out of the intent, so the receiver gets only the indices that
		// are valid.
		if(pos>=0)
		{
			intent.putExtra("lv_pos", pos);
		}
		if(real_jpos>=0)
		{
			intent.putExtra("i_real_jpos", real_jpos);
		}
	
		startActivity(intent);
	}


	/**
	 * 顯示/隱藏地圖
	 */
	private void showMapFragment()
	{
		// The fragment is shown in map mode and hidden in list mode, with a fade either way.
		mapFragment=(MapFragment)getFragmentManager().findFragmentById(R.id.id_map_fragment);

		if(mapFragment==null)
		{
			return;
		}

		FragmentTransaction transaction=getFragmentManager().beginTransaction();
		if(transaction==null)
		{
			return;
		}

		transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

		if(listMode==1) // map
		{
			transaction.show(mapFragment);
		}
		else
		{
			transaction.hide(mapFragment);
		}

		transaction.commit();
	}

	/**
	 * 返回鍵
	 */
	private void onBackNavigation() {
		// Back toggles the drawer; the exit dialog appears only when there is no drawer fragment.
		if (navigationDrawerFragment != null)
		{
			if(!navigationDrawerFragment.isDrawerOpen())
			{
				navigationDrawerFragment.openDrawer();
			}
			else
			{
				navigationDrawerFragment.closeDrawer();
			}
		}
		else
		{
			showExitDialog();
		}
	}

	/**
	 * 點選info-window事件
	 * @param marker
	 */
	private synchronized void onMarkerInfoClick(Marker marker)
	{
		// Info-window clicks are honoured only in map mode, with a map and recorded markers.
		if(markerPositions==null || markerPositions.size()<=0)
		{
			Log.e(TAG, "no hm_map_marker data.");
			return;
		}

		if(listMode!=1)
		{
			Log.d(TAG, "bypass. i_list_mode != 1");
			return;
		}

		if(map ==null)
		{
			Log.d(TAG, "bypass. map!=null");
			return;
		}

		// A marker missing from the map, for example one left from an earlier load, triggers a
		// full marker reload instead of opening content.
		if(markerPositions.get(marker)==null)
		{
			AppUtils.showToast(this, false, "can't find this marker...");

			// 重新顯示
			startMarkerTask(true);
			return;
		}

		// The stored value is a position in the shared position list, not a record index.
		int lv_pos=(Integer)markerPositions.get(marker);

		if(lv_pos<=-1){
			Log.e(TAG, "no alist data at "+lv_pos);
			return;
		}
		else if(ItemSorter.getRecords()==null || ItemSorter.getPositions()==null)
			return;


		// convert pos to real pos
		int real_jpos=-1;
		try 
		{
			 // The list position is mapped to a record index; for example position 3 in [10, 4, 7,
			 // 22] gives 22. An out-of-range position throws, is caught and leaves -1, which leads
			 // to the error toast.
			 real_jpos=ItemSorter.getPositions().get(lv_pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		if(real_jpos<=-1)
		{
			AppUtils.showToast(this, false, "error! map marker id at "+lv_pos);
			Log.e(TAG, "no data at jobj pos="+lv_pos);
		}
		else
		{
			// 開啟內文
			openContent(lv_pos,real_jpos);
		}
	}
	
	/**
	 * 背景讀取作業完成後執行。
	 */
	private synchronized void onLoadFinished()
	{	
		// readTask is cleared before refreshView, because refreshView does nothing while readTask
		// is non-null.
		hideProgressBar();
		
		readTask=null;
		
		refreshView(true);
	}

	/**
	 * 更新資料
	 */
	private boolean refreshView(boolean reload)
	{
		// google map not ready
		if( map ==null)
			return false;
		
		// A running read or marker task will itself trigger a refresh when it reports back, so
		// this call stops here.
		if(readTask !=null || mapTask !=null){
			Log.d(TAG,"bypass, task is running...");
			return false;
		}
		
		// No records means a download may start; the progress bar is hidden only if no download
		// was actually started.
		if(ItemSorter.getRecords()==null)
		{
			startLoadIfNeeded();
			
			Log.d(TAG, "bypass! data_save.alist == null");
			
			// A download that just started keeps its progress bar.
			if(readTask==null)
				hideProgressBar();

			return false;
		}
		else if(ItemSorter.getPositions()==null)
		{
			// Positions are rebuilt when missing; if the rebuilt list fails validation, a load is
			// attempted and an error is shown.
			ArrayList<Integer> jlist= ItemSorter.buildList(itemType, ItemSorter.getRecords());

			if(!(ItemSorter.validateList(itemType, jlist)))
			{
				startLoadIfNeeded();

				AppUtils.showErrorDialog(this, getString(R.string.str_error_message_checksum_mismatch));

				hideProgressBar();

				return false;
			}
		}

		// 列表模式
		if(listMode==0)
		{
			// In list mode the adapter is rebuilt. In map mode with a non-empty position list, a
			// marker task starts when no markers exist, and otherwise the existing markers are
			// redrawn; an empty position list draws nothing.
			showAdapterList(reload);
		}
		else if(ItemSorter.getPositions()!=null && ItemSorter.getPositions().size()>0)
		{
			// 列出地圖圖釘
			if( markerPositions==null || (markerPositions!=null && markerPositions.size()==0) )
			{
				// 啟動讀取圖釘 TASK
				startMarkerTask(reload);
			}
			else
			{
				// 顯示圖釘
				ImageLoader.showMarkers(map, markerPositions, true);
			}
		}
		
		return true;
	}
	
	/**
	 * 開始讀取資料檔
	 */
	private synchronized void startReadTask()
	{
		// A second request only shows the progress bar and a toast again; the running task is
		// kept.
		if(readTask !=null)
		{
			showProgressBar();
			AppUtils.showShortToast(this, getString(R.string.str_list_show_message1)+"\ntask_read_mailbox != null.");
			return;
		}
		
		// A distance-limited search needs a location, so with a positive distance and no location
		// no download starts and no progress bar appears.
		if(Formats.currentLocation==null && Formats.searchDistance>0)
		{
			Log.d(TAG, "bypass! "+getString(R.string.str_position_error));
			return;
		}

		String url;

		// Each item type has its own data source and task class; all tasks get the handler and
		// report through MessageHandler.
		if(itemType==ItemType.itemMailBox) { // 信箱
			url="https://www.post.gov.tw/post/internet/Templates/getOpenDataFile.jsp?vkey=B52AC0AE-DE29-48CE-A7EC-2FD8F682BBAE";
			readTask =new MailBoxTask(this, handler, url);
		}
		else if(itemType==ItemType.itemPost) { // 郵筒
			url="https://www.post.gov.tw/post/internet/Templates/getOpenDataFile.jsp?vkey=B484EB27-B3F0-4D02-8F62-047D20C64078";
			readTask =new PostTask(this, handler, url);
		}
		else if(itemType==ItemType.itemATM) { //ATM
			url="https://www.post.gov.tw/post/internet/Templates/getOpenDataFile.jsp?vkey=85422E4D-6133-4404-851E-08EC2077A162";
			readTask =new AtmTask(this, handler, url);
		}
		else if(itemType==ItemType.itemiBox) { //兩用信筒
			url="https://www.post.gov.tw/post/internet/Templates/getOpenDataFile.jsp?vkey=1A689FD9-3BB3-46C9-8D2E-1740616A811F";
			readTask=new IBoxLoadTask(this, handler, url);
		}
		else if(itemType==ItemType.itemAgency) { //全國郵政代理店
			url="https://www.post.gov.tw/post/internet/Templates/getOpenDataFile.jsp?vkey=07951161-84E5-44FA-8702-4612C9DEEE06";
			readTask=new AgencyTask(this, handler, url);

		}
		else {
			// A null or unknown item type starts nothing, leaving readTask null.
			return;
		}
		
		
		// The progress bar is shown after execute; it is hidden by a finish, error or cancel
		// message.
		readTask.execute();
		
		showProgressBar();
	}

	/**
	 * 刷新資料顯示
	 *
	 */
	private void reloadData(boolean force)
	{
		// Map visibility is set first so the mode change shows even if no data is reloaded.
		showMapFragment();

		if(force)
		{
			// A running marker task works on the old list, so it is cancelled and the markers it
			// has queued are dropped.
			if(mapTask!=null)
			{
				mapTask.cancel(true);
				mapTask=null;
				handler.removeMessages(7340803);
			}

			clearMap();
		}

		// 列表模式
		if(listMode==0)
		{
			// List mode rebuilds the adapter directly; map mode goes through refreshView and its
			// task and data checks.
			this.showAdapterList(force);
		}
		else
		{			
			refreshView(force);
		}		
	}
	
	/**
	 * 更新按鍵字型顯示
	 */
	private void updateModeButtons()
	{
		// The button of the active mode is bold and the other is normal, so the current mode can
		// be seen.
		leftButton=findViewById(R.id.id_left_button);
		rightButton=findViewById(R.id.id_right_button);
		
		if(listMode==0)// 列表模式
		{
			leftButton.setTypeface(null, Typeface.BOLD);
			rightButton.setTypeface(null, Typeface.NORMAL);
		}
		else
		{
			leftButton.setTypeface(null, Typeface.NORMAL);
			rightButton.setTypeface(null, Typeface.BOLD);
		}
	}
	
	/**
	 * marker 點選事件
	 */
	private void setMarkerListeners()
	{
		// 列表模式
		if(listMode!=1)
		{
			Log.d(TAG, "bypass. i_list_mode != 1");
			return;
		}
		
		if(map ==null)
		{
			Log.d(TAG, "bypass. map==null.");
			return;
		}
		// Listeners are set only after markers exist, since the info-window handler looks markers
		// up in markerPositions.
		if(markerPositions ==null || markerPositions.size()<=0)
		{
			Log.e(TAG, "no hm_map_markerid data.");
			return;
		}

		// 按鈕事件： 從info window 跳到 list view item
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				onMarkerInfoClick(marker);
			}
		});

		// 重寫圖釘點選事件
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				if(markerPositions ==null)
				{
					return true;
				}

				// The click is handled here: the camera centres on the marker and its info window
				// opens by hand.
				com.google.android.gms.maps.CameraUpdate center = CameraUpdateFactory.newLatLng(marker.getPosition());

		       // 移動地圖中心
				map.animateCamera(center);

				marker.showInfoWindow();

				// Returning true consumes the click, so the map's default marker handling does not
				// also run.
				return true;
			}
		});
	}
	
	
	/**
	 * 更新數量與距離文字
	 * 
	 * @param msg
	 */
	private void updateCountText(String msg)
	{
		// The count text is shown only in map mode.
		if(countText ==null)
		{
			countText =findViewById(R.id.id_count_text);
		}
		
		if(listMode==1)
		{
			countText.setVisibility(View.VISIBLE);
		}
		else 
		{
			countText.setVisibility(View.GONE);
		}
		
		// The distance is appended before the emptiness check. With distance 5 and an empty msg
		// the text becomes "(5" + km unit + ")" and no count is added; the count appears only when
		// the distance is not positive.
		if(Formats.searchDistance>0)
		{
			msg+="("+Formats.searchDistance+getString(R.string.unit_km)+")";
		}
		
		if(msg==null || msg.trim().isEmpty())
		{
			if(adapter!=null)
			{
				msg+=adapter.getCount();
			}
			else if(ItemSorter.getPositions()!=null)
			{
				msg+=ItemSorter.getPositions().size();
			}
		}
		
		countText.setText(msg);
	}

	/**
	 * 初始化地圖fragment
	 */
	private void initMapFragment() {
		// The map arrives later through onMapReady; until then map stays null and marker work is
		// skipped.
		mapFragment=(MapFragment)getFragmentManager().findFragmentById(R.id.id_map_fragment);
		
		if (mapFragment == null) {
			AppUtils.showShortToast(this, "error, map fragment is miss.");
			Log.e(TAG, "error, map fragment is miss.");
			return;
		}
		
		// The fragment is shown explicitly so the map is visible when it has been hidden by list
		// mode.
		getFragmentManager().beginTransaction().show(mapFragment).commit();
		
		mapFragment.getMapAsync(this);
	}

	/**
	 * 顯示離開對話盒
	 */
	private void showExitDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.exit_message_title));
		builder.setMessage(getString(R.string.exit_message_content));

		builder.setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// State is saved and the map and cached records are released before finishing, as
				// in onDestroy.
				Formats.saveState(MainListActivity.this, true);

				clearMap();

				ItemSorter.clearCache();

				// exit...
				finish();
			}
		});

		builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

	/**
	 * 顯示讀檔進度
	 */
	private synchronized void showProgressBar(){
		// Indeterminate because the tasks report only start and end, not progress.
		if(progressBar!=null){
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新列表顯示
	 */
	private void showAdapterList(boolean reload){
		// 更新左右目錄按鍵狀態
		updateModeButtons();
		
		// The old adapter is detached and discarded on every call, so each call builds a fresh one
		// from the current shared lists.
		if(adapter!=null)
		{
			adapter.notifyDataSetInvalidated();
			adapter=null;
			
			if(listView==null)
			{				
				listView= findViewById(R.id.id_list_view);
			}
			
			if(listView!=null)
			{
				listView.setAdapter(null);
			}
		}
		
		// 列表模式
		if(listMode==0)
		{
			if(listView==null){
				Log.e(TAG, "listView == null");
				return;
			}
			
			// Without both shared lists the list stays empty and the method returns before the
			// title and item listener are set.
			if(ItemSorter.getRecords()==null || ItemSorter.getPositions()==null)
				return;

			// keywordPos is passed through so the adapter can reflect the selected distance
			// choice.
			adapter= new MailItemAdapter(this,itemType,keywordPos);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
					
			// Position 0 is already at the top, so only later positions are scrolled to.
			if(selectedPos>0)
				listView.setSelection(selectedPos);
		}		

		updateTitle("");
		
		// item listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The clicked row position indexes the shared position list, which gives the record
			// index passed to openContent.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id){

				// 列表模式
				if(listMode!=0){
					Log.e(TAG,"i_list_mode != 0");
					return;
				}
				else if(ItemSorter.getRecords()==null || ItemSorter.getPositions()==null)
				{
					Log.e(TAG,"data_save.get_arr_mailbox_post() == null || data_save.get_alist() == null.");
					return;
				}

				// convert pos to real pos
				int real_jpos=ItemSorter.getPositions().get(position);

				// A negative record index marks a row with no data behind it.
				if(real_jpos<=-1){
					Log.e(TAG,"no data at i_real_jpos="+real_jpos);
					return;
				}
				else {
					openContent(position,real_jpos);
				}
			}
		});
	}

	/**
	 * Callback from left navigation drawer fragment
	 */
	@Override
	public void onNavigationDrawerItemSelected(int pos) 
	{
		// 資料排序類型
		if(pos>=0 && keywordPos !=pos)
		{
			// 判斷是否開啟定位
        	if(pos !=5 && Formats.currentLocation==null)
        	{
    			// Every choice other than 5 limits by distance and needs a location; without one
    			// it is forced to choice 5, which uses no distance limit.
    			pos=5;
    			AppUtils.showAlert(this, true, true, getString(R.string.open_location_message));
			}
			
			// Choice to distance (km) and zoom: 1→5/14, 2→10/13, 3→20/12, 4→50/11, 5→-1/7 with the
			// map moved to a named region, and any other value (0)→1/16. A distance of -1 means no
			// limit.
			int distance=5;
			switch(pos)
			{
			case 1:
				distance=5;
				Formats.zoomLevel=14;
				break;
			case 2:
				distance=10;
				Formats.zoomLevel=13;
				break;
			case 3:
				distance=20;
				Formats.zoomLevel=12;
				break;
			case 4:
				distance=50;
				Formats.zoomLevel=11;
				break;
			case 5:
				distance=-1;
				Formats.zoomLevel=7;
				
				// 移動地圖至台灣
				ImageLoader.moveToRegion(map, "taiwan", true);
				break;
			default:
				distance=1;
				Formats.zoomLevel=16;
				break;
			}
			
			// These values are stored before validation, so they take effect even when the reload
			// below is skipped.
			keywordPos =pos;
			Formats.searchDistance=distance;
			
			// 重新載入資料並顯示
			ArrayList<Integer> jlist=ItemSorter.buildList(itemType, ItemSorter.getRecords());
			// A validated list forces a reload, which cancels any marker task and clears old
			// markers; otherwise an error is shown.
			if(ItemSorter.validateList(itemType, jlist))
			{
				reloadData(true);
			}
			else{
				AppUtils.showErrorDialog(this, getString(R.string.str_error_message_checksum_mismatch));

				hideProgressBar();
			}			
			
			// 重新設定左上角文字內容
			if(pos>=0)
				updateTitle("");
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_list);

		//Note new Dispatcher
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				onBackNavigation();
			}
		});

		// With no extras itemType stays null, and null then appears in the preference key and
		// fails every type branch.
		if (getIntent() != null && getIntent().getExtras() != null) {
			itemType = (ItemType) getIntent().getSerializableExtra("str_item_type");
		}

		// 取得keyword selected pos
		keywordPos = AppUtils.getPrefInt(this, "TW_MailBoxi_keyword_pos" + itemType, 0);

		// 依keyword pos設定查詢距離
		if (keywordPos != 0) {
			// Same distance mapping as the drawer, but zoomLevel is not set here; choice 0 gives 1
			// km.
			Formats.searchDistance = switch (keywordPos) {
				case 2 -> 10;
				case 3 -> 20;
				case 4 -> 50;
				case 5 -> -1;
				default -> 5;
			};
		} else {
			Formats.searchDistance = 1;
		}

		// Must be found before startLoadIfNeeded, which may show it.
		progressBar = findViewById(R.id.id_progress_bar);

		// get navigation drawer fragment
		navigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);

		// Set up the drawer.
		navigationDrawerFragment.setUp(R.id.fragment_drawer, findViewById(R.id.id_drawer_layout), keywordPos, true);

		updateTitle("");

		// The map request and the data load run side by side. refreshView does nothing while the
		// map is null or readTask is set, so whichever of onMapReady and onLoadFinished comes last
		// draws the data.
		initMapFragment();

		showMapFragment();

		setupButtons();

		startLoadIfNeeded();

		updateCountText("");

		// The banner view is shown first; an interstitial ad is then preloaded.
		AdManager.showAdView(this, false);

		// Interstitial 廣告
		AdManager.loadInterstitial(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 當結束執行
	 */
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// State is saved and the shared caches are cleared, so a new instance reloads from
		// scratch.
		Formats.saveState(this, true);

		ItemSorter.clearCache();

		clearMap();
						
		hideProgressBar();

		// Running tasks are cancelled so they stop posting to a destroyed activity's handler.
		if(readTask !=null)
		{
			if(!readTask.isCancelled())
				readTask.cancel(true);
			readTask=null;
		}		

		if(mapTask!=null)
		{
			mapTask.cancel(true);
			mapTask=null;
		}
	}


	@Override
	public void onLocationChanged(Location currentPosition) {
		if(currentPosition==null){
			return;
		}

		// An update with the same coordinates is ignored.
		if(Formats.currentLocation!=null
				&& currentPosition.getLongitude()==Formats.currentLocation.getLongitude()
				&& currentPosition.getLatitude()==Formats.currentLocation.getLatitude()){
			Log.d(TAG, "bypass some location.");
			return;
		}

		// 轉移中心點、放大圖
		// 現在地圖中心點、縮放倍數
		if(map !=null && Formats.currentLocation==null && Formats.locationCount <=1)
		{
			// Only the first fix, with no stored location and at most one earlier update, moves
			// the camera, using the current zoomLevel.
			double latitude=currentPosition.getLatitude();
			double longitude=currentPosition.getLongitude();
			LatLng current_position = new LatLng(latitude, longitude);

			// 如果是首次有位置
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(current_position, Formats.zoomLevel));

		}

		// The shared location enables distance-limited searches and the range circle.
		Formats.currentLocation=currentPosition;

		// The counter tracks the number of updates; from the third update on, state is saved on
		// each update.
		Formats.locationCount++;

		// 前幾次不自動更新
		if(Formats.locationCount >=3)
			Formats.saveState(this, true);
	}

	@Override
	public void onMapReady(@Nullable GoogleMap googleMap) {
		if(googleMap==null){
			Log.e(TAG,"error! map==null.");
			AppUtils.showShortToast(this,"error! map==null.");
			return;
		}
		else {
			// The map is stored before configuration, because refreshView and marker code check
			// it.
			map=googleMap;
		}

		// 設定google map參數
		Formats.configureMap(this,map,true,true,false,true);
		// The activity is passed in here; it implements LocationListener and receives location
		// updates through onLocationChanged.
		Formats.configureLocation(this,this,map,-1);

		// 刷新viewer
		refreshView(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
			case R.id.action_about:
				// Opens the about dialog after asking for garbage collection.
				System.gc();

				// 開啟關於對話盒
				AppUtils.showAboutDialog(this);

				return true;
			// Clears the map and the shared cache, then finishes without a dialog.
			case R.id.action_exit:
				// 清除map檔案快取
				clearMap();

				ItemSorter.clearCache();

				finish();

				return true;
			// Opens the preferences screen.
			case R.id.action_settings:
				Intent intent = new Intent();
				intent.setClass(this, PreferencesFromXml.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Without a provider no location arrives, so the user is asked to enable location.
		AppUtils.showAlert(this, true, true, getString(R.string.open_location_message));
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// When the permission is granted the activity is recreated so that onCreate sets up
			// the map and location again; an empty result counts as denied.
			case 2457: {// location permission
				// If request is cancelled, the result arrays are empty.
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					//配置位置設定
					AppUtils.showShortToast(this, getString(R.string.str_permission_get));
					recreate();

				} else {
					AppUtils.showAlert(this, true, true, getString(R.string.str_permission_error_message));
				}
				return;
			}
    	}
	}

	@Override
	protected void onStop() {
		// keywordPos is stored per item type; onCreate reads it back to restore the distance.
		super.onStop();

		// 儲存keyword selected pos
		AppUtils.setPrefInt(this, "TW_MailBoxi_keyword_pos" + itemType, keywordPos);

		hideProgressBar();
	}

	
	/**
	 * Message handler
	 * 
	 *  
	 */
	@SuppressLint("HandlerLeak")
	private class MessageHandler extends Handler	
	{		
		/**
		 * 
		 * 各項子執行緒狀態回報
		 */
		@Override
		public void handleMessage(Message msg)			
		{
			// Messages that arrive after the activity starts finishing are dropped, since they
			// would update views that are going away.
			if(MainListActivity.this==null
					|| MainListActivity.this.isFinishing()){
				Log.e(TAG, "bypass because this activity was finished.");
				return;
			}

			// Message codes are shared with the background tasks, which post them through this
			// handler.
			switch(msg.what)
			{				
			case 152043537:// error dialog
				
				// Error text travels in msg.obj; a message without text shows nothing.
				if(msg.obj !=null)
				{
					String errmsg=(String)msg.obj;
					
					AppUtils.showAlert(MainListActivity.this, true, false, errmsg);
				}
				
				break;
			case 152043541:// show progress bar

				showProgressBar();

				break;
			case 152043542:// cancel progress bar
				hideProgressBar();
				break;
			case 7340544:// read finished
				onLoadFinished();
				break;
			case 7340545:// task error
				// Clearing readTask lets a later startLoadIfNeeded start a new download.
				if(readTask !=null)
				{					
					readTask=null;
				}
				clearMap();				
				
				hideProgressBar();
				
				break;
			case 7340802:// 圖釘載入完成
				
				// Marker loading is done; clearing mapTask lets refreshView and startMarkerTask
				// run again.
				hideProgressBar();
	     		
	        	if(mapTask!=null)
	        		mapTask=null;

				if(map ==null)
				{
					Log.e(TAG,"error! map==null.");
					return;
				}

				// show icon
				if(markerPositions !=null){
					// The markers collected from earlier per-marker messages are shown, then the
					// click listeners are set.
					ImageLoader.showMarkers(map, markerPositions, true);
					
					// 設定 listener
					setMarkerListeners();
				}
				
				// 顯示方圓
				if(map !=null && Formats.currentLocation!=null && Formats.searchDistance>0)
				{
					// 設置圓形標示，從緯度、經度和映射之屬性
			        LatLng gps = new LatLng(Formats.currentLocation.getLatitude(), Formats.currentLocation.getLongitude());
			        	
			        // The radius is one kilometre wider than the search distance: 5 km gives
			        // (5+1)*1000 = 6000 m.
			        map.addCircle(new CircleOptions().center(gps).radius((Formats.searchDistance+1)*1000).strokeWidth(10).strokeColor(Color.argb(238, 11, 97, 33)).fillColor(Color.argb(22, 46, 254, 46)));	// 設置一個 10 表面尺寸厚度帶綠色圓圈，內部填充透明色
				}
				else{
					// Without a location or a distance limit, a fixed 250000 m circle is drawn
					// around fixed coordinates.
					LatLng gps = new LatLng(24.276437, 120.998777);						
					
					map.addCircle(new CircleOptions().center(gps).radius(250000.0).strokeWidth(10).strokeColor(Color.argb(238, 11, 97, 33)).fillColor(Color.argb(22, 46, 254, 46))); // 最大距離範圍
				}
				
				break;
			// Each message carries one marker's options in obj and its list position in arg1; the
			// pair is stored for onMarkerInfoClick.
			case 7340803:// 新增信箱
				
				// 成功
				if(map ==null || msg.obj ==null || msg.arg1<0)
				{
					// Messages without a map, options or a valid position add no marker.
					break;
				}
				
				if(markerPositions ==null){
					markerPositions =new HashMap();
				}
				
				MarkerOptions options = (MarkerOptions)msg.obj;
				
				if(options!=null)
				{
					Marker marker = map.addMarker(options);

					// 放入HashMap
					markerPositions.put(marker, msg.arg1);
				}			
				
				break;
			case 7340801:// marker count
				
				// The count sent by the task replaces the count text; a negative count is ignored.
				if(msg.arg1>=0)
				{
					String new_msg=""+msg.arg1;
					updateCountText(new_msg);
				}
				
				break;
			// The message is shown as a snackbar anchored to the button layout, or as a toast when
			// that layout is absent.
			case -1862270958:// show toast
				if(msg.obj !=null){
					
					// show toast message
					String submsg=(String)msg.obj;
					
					RelativeLayout relativeLayout=findViewById(R.id.id_button_layout);
					
					if(relativeLayout==null){
						AppUtils.showShortToast(MainListActivity.this,submsg);
					}else{
						AppUtils.showSnackbar(MainListActivity.this,submsg,relativeLayout);
					}
				}

				break;
			case 7340295:// update time
				// The download time is stored as "yyyy-MM-dd HH:mm:ss" and shown in both the count
				// text and the title prefix.
				SimpleDateFormat sdFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String now=sdFormat.format(new Date());
				AppUtils.setPrefString(MainListActivity.this, "TW_MailBox_pref_json_last_updatetime", now);

			    String upMsg=getResources().getString(R.string.str_doownload_success)+"\nTime: "+now;
				
				updateCountText(upMsg);
				
				updateTitle(upMsg);
				
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}		
	}
}
