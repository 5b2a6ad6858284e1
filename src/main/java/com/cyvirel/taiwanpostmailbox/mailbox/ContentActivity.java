/*
 * Shows the detail screen for one record picked from a list; the intent extras carry two positions
 * and an item type. onCreate fetches the row from ItemSorter.getRecords() and turns its string
 * columns into a labeled text block whose layout depends on the item type. It also reads latitude
 * and longitude from type-specific columns and puts a distance line in front when both parse. The
 * same text feeds the content view, the share menu and the text-to-speech speaker. The map is set
 * up asynchronously: initMapFragment requests the map, onMapReady stores it, and setupMap places a
 * marker and moves the camera, while showMapFragment sizes and shows the fragment.
 */
package com.cyvirel.taiwanpostmailbox.mailbox;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

import app.utils.AppUtils;
import app.utils.Formats;
import app.utils.ImageLoader;
import app.utils.ItemSorter;
import app.utils.ItemType;

import app.core.AdManager;
import app.core.TtsSpeaker;

import java.util.ArrayList;

public class ContentActivity extends AppCompatActivity implements OnMapReadyCallback {
	
	/**
	 * Position in the visible list, used only to number the title; -1 means the extra was missing,
	 * and onCreate then closes the screen.
	 */
	private int listPosition = -1;
	/**
	 * Index into ItemSorter.getRecords() of the row shown here; -1 when the extra is absent.
	 */
	private int realPosition = -1;
	/**
	 * Raw row of String columns; what each column means differs per itemType, so every index used
	 * below depends on the branch chosen.
	 */
	private ArrayList items;
	private TextView contentView = null;
	private TextView hiddenView = null;
	private ImageView primaryImage;
	private ImageView secondaryImage;
	private ImageView tertiaryImage;
	private ShareActionProvider shareProvider;
	/**
	 * Static, so one speaker is shared by every instance of this activity; onCreate creates it
	 * only when null, and closeWithResult and onDestroy release it and set it back to null.
	 */
	private static TtsSpeaker speaker;
	private ItemType itemType;
	private MapFragment mapFragment;
	/**
	 * Filled by adjustImageSizes; resizeMapFragment reads screenWidth, so the value stays 0 until
	 * that method has run.
	 */
	private int screenHeight = 0;
	private int screenWidth = 0;
	
	// Item Location
	String latitude = "";
	/**
	 * Coordinate strings copied from the row; empty strings mean no location, which hides the map
	 * buttons and makes moveMapToLocation return early.
	 */
	String longitude = "";
	String title = "";
	/**
	 * Text shown on screen and shared; onCreate builds it as title, blank line, field lines, and
	 * puts the distance line in front when the location parses.
	 */
	String contentText = "";
	/**
	 * Text handed to the speaker; onCreate finally sets it to the finished contentText.
	 */
	String fullText = "";
	
	// Map
	private GoogleMap googleMap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailboxcontent);
		
		// Back presses go through closeWithResult, so the shared speaker is released and RESULT_OK
		// is set before finishing; the toolbar home and back items reach this callback too through
		// onBackPressed.
		final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				closeWithResult();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
		
		// Handle inner parameters
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle extras = getIntent().getExtras();
			// A missing extra gives -1 for either position, which the check below turns into an
			// immediate finish.
			listPosition = extras.getInt("lv_pos", -1);
			realPosition = extras.getInt("i_real_jpos", -1);
			itemType = (ItemType) getIntent().getSerializableExtra("str_item_type");
		}
		
		if (listPosition < 0 || realPosition < 0) {
			finish();
			return;
		}
		// A null list or a position past the records closes the screen; realPosition indexes
		// ItemSorter.getRecords() directly, while listPosition is used only for the on-screen number.
		if (ItemSorter.getRecords() == null || (ItemSorter.getRecords()!=null&& realPosition >= ItemSorter.getRecords().size())) {
			finish();
			return;
		}
		
		// realPosition was checked against the list size above; a null row here also closes the
		// screen. The title then starts with listPosition + 1 and a dot, e.g. listPosition 4 gives
		// "5.".
		items = (ArrayList) ItemSorter.getRecords().get(realPosition);
		if (items == null) {
			finish();
			return;
		}
		
		// Numbered title
		title = "" + (listPosition + 1) + ".";

        // Created only while the static field is null, so a second instance reuses the speaker of
        // the first.
        if (speaker == null) {
            speaker = new TtsSpeaker(this, 1);
        }

		// Get Views
		primaryImage = findViewById(R.id.imv_Primary);
		secondaryImage = findViewById(R.id.imv_Secondary);
		tertiaryImage = findViewById(R.id.imv_Tertiar);
        
        // Show items
		if (itemType == ItemType.itemMailBox) {
            title += items.get(9) + "\n";
            
            // Only columns 1, 3 to 8, 10 and 11 can reach contentText; column 0 becomes the icon,
            // 9 is in the title, 12 and 13 are coordinates, and the last column of the row is
            // dropped as well.
            for (int i = 0; i < items.size(); i++) {
                if (i == 0 || i == 2 || i == 12 || i == 9) {
                    // (String) items.get(0) is the transport type, shown as image.
                    // (String) items.get(9) is added to the title.
                    // (String) items.get(12) is Longitude
                    continue;
                }
                if (i==13){
                    // (String) items.get(13) is Latitude
                    continue;
                }
                if (i >= 14) {
                    continue;
                }
                if (i == items.size() - 1) {
                    continue;
                }
                
                contentText += (String) items.get(i);
                
                // Columns 4, 5 and 6 get no newline, so they run together with the following
                // column: values A, B, C in columns 4 to 6 and D in column 7 print as "ABCD" on
                // one line.
                if (i != 4 && i != 5 && i != 6) {
                    contentText += "\n";
                }
            }
            contentText = title + "\n" + contentText;
            
            // Location
            latitude = (String) items.get(13); // Lat, vertical
            // A mailbox row must hold at least 14 columns, since columns 12 and 13 are read here.
            longitude = (String) items.get(12); // Long, horizontal
            
            // Set Images
            int transportType = Integer.parseInt((String) items.get(0));
            // Column 0 is parsed as an integer outside any try block; 1 or 2 picks one drawable, 3
            // or 4 another, 5 to 8 a third, and any other number hides the image.
            switch (transportType) {
                case 1:
                case 2: {
	                primaryImage.setImageResource(R.drawable.cabolo_mini);
                    primaryImage.setVisibility(View.VISIBLE);
	                
                    break;
                }
                case 3:
                case 4: {
	                primaryImage.setImageResource(R.drawable.biker_mini);
                    primaryImage.setVisibility(View.VISIBLE);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
	                primaryImage.setImageResource(R.drawable.tracter);
                    primaryImage.setVisibility(View.VISIBLE);
                    break;
                }
                default:
                	primaryImage.setVisibility(View.GONE);
	                break;
            }
        } else if (itemType == ItemType.itemPost) {
            // Title is the number followed by columns 3 and 4 joined with no separator.
            title += (String) items.get(3) + (String) items.get(4) + "\n";
            
            for (int i = 0; i < items.size(); i++) {
                if (i == 11 || i == 12) {
                    // (String) items.get(11) is Longitude
                    // (String) items.get(12) is Latitude
                    continue;
                }
                
                // The last column and every empty value are skipped before the label chain, so an
                // empty field produces no line at all.
                if (i >= items.size() - 1 || ((String) items.get(i)).isEmpty()) {
                    continue;
                }
                
                // Each index from 0 to 7 and from 13 to 28 gets its own label and its own line.
                if (i == 0 ) {
                    contentText += "郵遞區號: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 1 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "電腦局號: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 2 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "郵務局號: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 3 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "局名: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 4  && !((String) items.get(i)).isEmpty() ) {
                    contentText += "電腦局名: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 5  && !((String) items.get(i)).isEmpty() ) {
                    contentText += "郵務電話: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 6  && !((String) items.get(i)).isEmpty() ) {
                    contentText += "儲匯電話: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 7 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "郵務傳真: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 13 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "平常日提供服務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 14 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "平常日延時提供服務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 15 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週六提供服務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 16 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "週日提供服務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 17 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週一 郵務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 18 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週二 郵務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 19 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週三 郵務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 20 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週四 郵務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 21 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週五 郵務: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 22 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週一 儲匯: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 23 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "週二 儲匯: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 24 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週三 儲匯: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 25 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週四 儲匯: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 26 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "週五 儲匯: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 27 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "週六: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 28 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "週日: ";
	                contentText += (String) items.get(i) + "\n";
                }
                
                // Extra columns, only present in longer rows
                else if (items.size() >= 30 && i == 29 && !((String) items.get(i)).isEmpty() ) {
	                // Columns 29 to 32 appear only in longer rows; 29 and 31 are preceded by a
	                // blank line to set them apart from the hours above.
	                contentText += "\n";
                    contentText += "提供郵務業務延時服務郵局 週一至週五: " + (String) items.get(i) + "\n";
                } else if (items.size() >= 31&& i == 30 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "提供郵務及儲匯業務延時服務郵局 週一至週五: " + (String) items.get(i) + "\n";
                } else if ( items.size() >= 32&&i == 31 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "\n";
                    // Remarks may hold "<br>" tags, which become real line breaks here.
                    contentText += "營業時間備註: " + ( (String) items.get(i)).replaceAll("<br>", "\n") + "\n";
                } else if ( items.size() >= 33&&i == 32 && !((String) items.get(i)).isEmpty() ) {
                    contentText += "六碼郵遞區號(ZIP): " + (String) items.get(i) + "\n";
                } else {
                    contentText += (String) items.get(i);
                    
                    if (i != 8 && i != 9) {
                        contentText += "\n";
                    }
                }
            }
            contentText = title + "\n" + contentText;
            
            // Location
            latitude = (String) items.get(12); // Lat, vertical
            longitude = (String) items.get(11); // Long, horizontal
            
        } else if (itemType == ItemType.itemATM) {
            title += items.get(3) + "\n";
            
            // Columns 6, 7 and 15 upward are skipped, as is the last column; columns 2 to 5 are
            // always labeled, even when empty.
            for (int i = 0; i < items.size(); i++) {
                if (i == 6 || i == 7 || i >= 15) {
                    // (String) items.get(6) is Longitude
                    // (String) items.get(7) is Latitude
                    continue;
                }
                if (i == items.size() - 1) {
                    continue;
                }
                
                if (i == 2) {
                    contentText += "儲匯局號: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 3) {
                    contentText += "局名: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 4) {
	                contentText += "聯絡電話: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 5) {
	                contentText += "郵局地址: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 8 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "ATM: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 9 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "具存款: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 10 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "具補摺: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 11 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "自動補摺機: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 12 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "提領200元: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 13 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "具視障語音: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 14 && !((String) items.get(i)).isEmpty() ) {
	                contentText += "是否為局外ATM: ";
	                contentText += (String) items.get(i) + "\n";
                } else {
                    contentText += (String) items.get(i);
                    
                    // Column 0 gets no newline, so it shares a line with column 1.
                    if (i != 0) {
                        contentText += "\n";
                    }
                }
            }
            contentText = title + "\n" + contentText;
            
            // Location
            latitude = (String) items.get(7); // Lat, vertical
            longitude = (String) items.get(6); // Long, horizontal
        } else if (itemType == ItemType.itemiBox) {
            // Column 0 appears both in the title and, unlabeled, as the start of the body.
            title += items.get(0) + "\n";
            
            for (int i = 0; i < items.size(); i++) {
                // Only columns 0 to 9 can print, minus the coordinate columns 5 and 6.
                if (i == 5 || i == 6 || i >= 10) {
                    // (String) items.get(5) is Longitude
                    // (String) items.get(6) is Latitude
                    continue;
                }
                if (i == items.size() - 1) {
                    continue;
                }
                if (i == 3) {
                    contentText += "相對位置: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 4) {
	                contentText += "營業時間: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 7) {
	                contentText += "儲格數: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 8) {
                    contentText += "櫃型: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 9) {
                    contentText += "付費方式: ";
	                contentText += (String) items.get(i) + "\n";
                } else {
                    // Columns 0, 1 and 2 print unlabeled; 0 has no newline, so columns 0 and 1
                    // share a line.
                    contentText += (String) items.get(i);
                    
                    if (i != 0) {
                        contentText += "\n";
                    }
                }
            }
            contentText = title + "\n" + contentText;
            
            // Location
            latitude = (String) items.get(6); // Lat, vertical
            longitude = (String) items.get(5); // Long, horizontal
        } else if (itemType == ItemType.itemAgency) {
            title += items.get(1) + "\n";
            
            for (int i = 0; i < items.size(); i++) {
                // Column 2 is skipped here because the address line at index 3 joins columns 2 and
                // 3.
                if (i == 2  || i >= 14 ) {
                    // (String) items.get(1) is added to the title.
                    // (String) items.get(2) is Address (added to 3)
                    continue;
                }
                if (i == items.size() - 1) {
                    continue;
                }
                
                if (i == 3) {
                    contentText += "營業地址: " + (String) items.get(2) + (String) items.get(i) + "\n";
                } else if (i == 4) {
	                contentText += "聯絡電話: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 5) {
	                contentText += "指定請票郵局: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 6) {
	                contentText += "管轄郵局: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 7) {
	                contentText += "郵務局號: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 8) {
	                contentText += "備註: ";
	                // The remark line ends with a blank line, and the business items at 10 are
	                // surrounded by blank lines, so these two stand apart as sections.
	                contentText += (String) items.get(i) + "\n\n";
                } else if (i == 9) {
	                contentText += "縣市中文名稱: ";
	                contentText += (String) items.get(i) + "\n";
                } else if (i == 10) {
                    contentText += "\n營業項目: " + (String) items.get(i) + "\n\n";
                } else if (i == 11) {
                    contentText += "平日服務時段: " + (String) items.get(i) + "\n";
                } else if (i == 12) {
                    contentText += "周六服務時段: " + (String) items.get(i) + "\n";
                } else if (i == 13) {
                    contentText += "周日服務時段: " + (String) items.get(i) + "\n";
                } else {
                    // Columns 0 and 1 print unlabeled, each on its own line, so column 1 shows
                    // both in the title and in the body.
                    contentText += (String) items.get(i);
                    contentText += "\n";
                }
            }
            contentText = title + "\n" + contentText;
            
            // Location
            latitude = (String) items.get(15); // Lat, vertical
            longitude = (String) items.get(14); // Long, horizontal
        }
        
        // Set image sizes.
        adjustImageSizes();
		
		// Only the mailbox branch may show the primary image; the other two images are hidden for
		// every type.
		if (itemType!=ItemType.itemMailBox) {
            primaryImage.setVisibility(View.GONE);
        }
        secondaryImage.setVisibility(View.GONE);
        tertiaryImage.setVisibility(View.GONE);
        
        // Set button, navi and nearby
        Button btnGo2Map = findViewById(R.id.btn_GotoMap);
        Button btnNearby = findViewById(R.id.btn_ShowViewOrPostoffice);
        
        try{
            // Both coordinate strings must be non-empty; an item type that matches no branch
            // leaves them empty and hides both buttons.
            if (latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
                double lat = Double.parseDouble(latitude);
                double lng = Double.parseDouble(longitude);
                
                // Set up the navigation buttons.
                ImageLoader.setupMapButtons(this, btnGo2Map, btnNearby, lat, lng);
                // Make distance text
                double distance = ImageLoader.getDistance(Formats.currentLocation, lat, lng);
                String distanceText = getString(R.string.txt_distance_tips) + " ";
                // The distance from Formats.currentLocation is treated as meters: 2500 shows
                // distanceFormat of 2.5 with the kilometer unit, 800 shows 800 with the meter
                // unit.
                if (distance >= 1000) {
                    distanceText += Formats.distanceFormat.format(distance / 1000) + getString(R.string.txt_unit_kilometer);
                } else {
                    distanceText += Formats.distanceFormat.format(distance) + getString(R.string.txt_unit_meter);
                }
                distanceText += "\n";
                // The distance line goes above the title, so it is also part of the shared and
                // spoken text.
                contentText = distanceText + "\n" + contentText;
                // This addition is replaced a few steps later, when fullText is set to the whole
                // contentText, which already starts with the distance line.
                fullText += distanceText;
                
            } else {
                btnGo2Map.setVisibility(View.GONE);
                btnNearby.setVisibility(View.GONE);
            }
        }catch(Exception e){
            e.printStackTrace();
            btnGo2Map.setVisibility(View.GONE);
            btnNearby.setVisibility(View.GONE);
        }
        
        // For speaker
        fullText = contentText;
        
        // No hidden text
        hiddenView = findViewById(R.id.txv_HiddenTextView);
        if (hiddenView != null) {
            hiddenView.setVisibility(View.GONE);
        }
        
        // Set content
        contentView = findViewById(R.id.txv_Content);
        contentView.setText(contentText);
		
		ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(title);
        }
		
		// adjustImageSizes has already stored the screen size that showMapFragment needs for the
		// map height; initMapFragment asks for the map asynchronously, and showMapFragment then
		// shows the fragment without waiting for onMapReady.
		initMapFragment();
		showMapFragment();
        
        // Show Ad View
        AdManager.showAdView(this, false);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_item, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Locate MenuItem with ShareActionProvider
		MenuItem item = menu.findItem(R.id.menuitem_share);
		
		// Fetch and store ShareActionProvider
		shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
		
		// The provider comes from the share menu item; the intent set on it is null when
		// getShareIntent finds no records, no positions or no text.
		if (shareProvider != null) {
			shareProvider.setShareIntent(getShareIntent());
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Builds a plain-text send intent carrying contentText; returns null when either ItemSorter
	 * list is null or the text is blank.
	 */
	private Intent getShareIntent() {
		
		if (ItemSorter.getRecords() == null || ItemSorter.getPositions() == null) {
			return null;
		}
		
		try {
			if (contentText == null || contentText.trim().isEmpty()) {
				return null;
			}
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
			shareIntent.setType("text/plain");
			return shareIntent;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menuitem_share:
				if (contentText == null || contentText.trim().isEmpty()) {
					return true;
				}
				
				// The share item opens a chooser and adds title as the subject, which the provider
				// intent does not carry.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(Intent.createChooser(shareIntent, "Share via"));
				
				break;
			case R.id.mnitm_speech:
				if (fullText == null || fullText.isEmpty()) {
					return true;
				}
				
				speakText(fullText);
				
				break;
			
			case android.R.id.home:
			case R.id.mnitm_back:
				// Goes to the callback registered in onCreate, so the speaker is released and the
				// result set before finishing.
				onBackPressed();
		}
		
		// Every item, handled or not, still reaches the superclass call, whose result is returned.
		return super.onOptionsItemSelected(item);
	}
	
	private void speakText(String text) {
		
		if (text == null || text.trim().isEmpty()) {
			return;
		}
		
		if (speaker == null) {
			return;
		}
		
		speaker.setText(text.trim());
		
		// speaker is posted as a Runnable to the main looper, so speech starts after this method
		// returns rather than inside it.
		new Handler(Looper.getMainLooper())
				.post(speaker);
	}
	
	/**
	 * <p>
	 * Close this activity with result.
	 */
	public void closeWithResult() {
		
		if (speaker != null) {
			speaker.release();
		}
		// Nulling the static field lets the next instance create a fresh speaker in onCreate.
		speaker = null;
		
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only a result for request code 2457 whose first entry is granted reruns setupMap, and
		// setupMap still needs the map stored by onMapReady.
		if (requestCode == 2457) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
				setupMap();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the speaker shared through the static field; a later instance creates a new one
		// in onCreate.
		if (speaker != null) {
			speaker.release();
			speaker = null;
		}
		
		// For Help gc.
		System.gc();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Stops speech when the screen leaves view but keeps the speaker for when it comes back.
		if (speaker != null) {
			speaker.stopSpeaking();
		}
	}
	
	private void setupMap() {
		// Does nothing until onMapReady has stored the map, so an early call from the permission
		// result has no effect.
		if (googleMap == null) {
			return;
		}
		
		Formats.configureMap(this, googleMap, true, true, false, false);
		
		moveMapToLocation();
	}
	
	private void moveMapToLocation() {
		if (latitude == null || latitude.isEmpty()
				|| longitude == null || longitude.isEmpty() || googleMap == null) {
			return;
		}
		
		try {
			double lat = Double.parseDouble(latitude);
			double lng = Double.parseDouble(longitude);
			
			// Adds an untitled marker at the record and moves the camera there at zoom 18; parse
			// errors are logged and leave the map unmoved.
			ImageLoader.addMarker(googleMap, lat, lng, "", "", false, 0.0F);
			ImageLoader.moveCamera(googleMap, lat, lng, 18, false);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("TW_MailBox", "error: " + ex.getLocalizedMessage());
		}
	}
	
	private void showMapFragment() {
		mapFragment =
                (MapFragment) getFragmentManager().findFragmentById(R.id.cervw_contnentviewer_map);
		if (mapFragment == null) {
			return;
		}
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (transaction == null) {
			return;
		}
		
		// Relies on screenWidth from adjustImageSizes; while it is still 0 the map height would be
		// set to 0.
		resizeMapFragment();
		
		transaction.setCustomAnimations(android.R.animator.fade_in,
                                        android.R.animator.fade_out);
		transaction.show(mapFragment);
		transaction.commit();
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// A null map only logs and toasts; googleMap stays null, so setupMap and moveMapToLocation
		// keep returning early.
		if (googleMap == null) {
			Log.e("TW_MailBox", "error! map==null.");
			AppUtils.showShortToast(this, "error! map==null.");
			return;
		}
		
		this.googleMap = googleMap;
		
		setupMap();
	}
	
	private void initMapFragment() {
		mapFragment =
                (MapFragment) getFragmentManager().findFragmentById(R.id.cervw_contnentviewer_map);
		if (mapFragment == null) {
			AppUtils.showShortToast(this, "error, map fragment is miss.");
			Log.e("TW_MailBox", "error, map fragment is miss.");
			return;
		}
		// This activity is the callback, so onMapReady receives the map once it is ready.
		mapFragment.getMapAsync(this);
	}
	
	private void resizeMapFragment() {
		if (mapFragment == null) {
			return;
		}
		
		ViewGroup.LayoutParams params = mapFragment.getView().getLayoutParams();
		// Height equals screen width, e.g. a screen 1080 pixels wide gets a map 1080 pixels tall.
		params.height = screenWidth;
		mapFragment.getView().setLayoutParams(params);
	}
	
	/**
	 * This method sizes the 3 images as a square whose side is the
	 * shorter side of the screen.
	 */
	private void adjustImageSizes() {
		// e.g. 1080 by 2340 pixels gives 1080 for both sides, and 2340 by 1080 in landscape also
		// gives 1080.
		int w = 0;
		int h = 0;
		DisplayMetrics dmetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
		// These fields are written here and read later by resizeMapFragment.
		screenHeight = dmetrics.heightPixels;
		screenWidth = dmetrics.widthPixels;
		
		if (screenWidth < screenHeight) {
			w = screenWidth;
			h = screenWidth;
		} else {
			w = screenHeight;
			h = screenHeight;
		}
		
		// Layout params are changed in place, so the requestLayout calls below are needed for the
		// views to take the new size.
		primaryImage.getLayoutParams().width = w;
		secondaryImage.getLayoutParams().width = w;
		tertiaryImage.getLayoutParams().width = w;
		
		primaryImage.getLayoutParams().height = h;
		secondaryImage.getLayoutParams().height = h;
		tertiaryImage.getLayoutParams().height = h;
		
		primaryImage.requestLayout();
		secondaryImage.requestLayout();
		tertiaryImage.requestLayout();
		
		primaryImage.invalidate();
		secondaryImage.invalidate();
		tertiaryImage.invalidate();
	}
}
