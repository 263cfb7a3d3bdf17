/*
 * Loads the stored history dates, which are strings in yyyy-MM-dd form, from the app database. It
 * sorts each one into a today, yesterday or older bucket by its whole-day distance from now. It
 * then lists each bucket's label at most once. Tapping a row reads the date string at the same
 * index in mDates, turns it into epoch milliseconds and opens HistoryList with that timestamp and
 * the tapped label.
 */
package com.peldaro.android.safe.Ranger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldaro.android.safe.RangerTablet.R;
import com.peldaro.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HistoryDateList extends Activity implements
		AdapterView.OnItemClickListener {
	public static final String HISTORY_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * Raw date strings filled by getHistoryDates in onCreate; onItemClick reads it by list
	 * position.
	 */
	private ArrayList<String> mDates = new ArrayList<String>();
	/**
	 * Display labels backing the list adapter, added in the order their bucket is first met while
	 * scanning mDates.
	 */
	private ArrayList<String> mDatesStr = new ArrayList<String>();
	/**
	 * These three flags make sure each bucket label is added to mDatesStr only once, however many
	 * dates fall into it.
	 */
	private boolean today;
	private boolean yesterday;
	private boolean lastWeek;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_category);

		RangerApp.APP_DB.getHistoryDates(mDates);
		Date now = new Date();
		for(int i=0;i<mDates.size();i++)
		{
			// Parse the stored date into a calendar object
			Calendar mydate = new GregorianCalendar();
			String newDate = mDates.get(i);
			Date thedate = null;
			try {
				// A new SimpleDateFormat is built on each pass; the parsed Date is midnight of
				// that day in the default time zone.
				thedate = new SimpleDateFormat(HISTORY_DATE_FORMAT, Locale.ENGLISH).parse(newDate);
				mydate.setTime(thedate); 
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String svalue = ""; 
			// Example: a date parsed to midnight with now at 15:00 the same day gives 15 hours,
			// which is 0 days, so today; midnight two days back gives 2 or more days, so the third
			// bucket.
			int totalDays = diferenciasDeFechas(thedate, now);
			if(totalDays==0){//today
				svalue = getString(R.string.set_today);
				if(!today)
					mDatesStr.add(svalue);
				today = true;
			}else if(totalDays==1){
				svalue =  getString(R.string.set_yesterday);
				if(!yesterday)
					mDatesStr.add(svalue);
				yesterday = true;
			}else if (totalDays>1){
				svalue = getString(R.string.set_last_week);
				if(!lastWeek)
					mDatesStr.add(svalue);
				lastWeek = true;
			}
		}
		

		ListView listView = (ListView) findViewById(R.id.lvCategory);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, mDatesStr));
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Number of whole days between two dates.
	 * 
	 * @param fechaInicial start date
	 * @param fechaFinal end date
	 * @return días diferencia entre ambas fechas
	 */
	public static synchronized int diferenciasDeFechas(Date fechaInicial, Date fechaFinal) {

		long fechaInicialMs = fechaInicial.getTime();
		long fechaFinalMs = fechaFinal.getTime();
		// The division is done in long integer arithmetic before floor is applied, so the result
		// truncates toward zero. Example: 36 hours is 129,600,000 ms, and divided by 86,400,000
		// that gives 1. A future date less than a day ahead gives 0, not -1.
		double dias = Math.floor((fechaFinalMs - fechaInicialMs) / (1000 * 60 * 60 * 24));
		return (int) dias;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		// The same pos indexes both mDates and mDatesStr, so the label sent is the one shown at
		// that row.
		String date = mDates.get(pos);
		String type = mDatesStr.get(pos);
		long timestamp = Utils.getDate(date, HISTORY_DATE_FORMAT).getTime();
		
		Intent intent = new Intent(this, HistoryList.class);
		intent.putExtra(HistoryList.HISTORY_CATEGORY_DATE, timestamp);
		intent.putExtra(HistoryList.HISTORY_CATEGORY_TYPE, type);
		startActivity(intent);
	}
	
	

}
