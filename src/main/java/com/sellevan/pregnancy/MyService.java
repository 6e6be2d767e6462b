/*
 * Reschedules alarms each time the service is started, then stops itself. sendNotif sets one alarm
 * for ReciverServ at a random evening time today. It then walks every NOTIFI row with OFF=1 and
 * sets today's alarm for Notifi according to the row's REPEAT mode and ALERT lead time. Finally it
 * arranges for this service to start again just after next midnight. Each alarm uses a fixed
 * request code with FLAG_UPDATE_CURRENT, so a new run replaces earlier alarms instead of adding
 * duplicates.
 */
package com.sellevan.pregnancy;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MyService extends Service{
	/**
	 * Time in milliseconds when the last sendNotif run began.
	 */
	public long time_current;
	public  MyService ctx;
	public NotificationManager nm;
	/**
	 * Lead times in milliseconds, subtracted from a reminder's time and indexed by the ALERT
	 * column. Index 0 adds no lead, and index 6 is 86400000, one full day.
	 */
	public int[] alert= {0,300000, 900000,1800000,3600000,7200000,86400000};
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ctx= this;
		nm = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// All scheduling runs synchronously inside this call, and sendNotif stops the service at
		// its end.
		sendNotif();
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * The range is inclusive, but rounding gives each endpoint half the chance of an inner value.
	 * For example, randBetween(16,21) rounds random*5, so 16 comes only from [0, 0.5).
	 */
	public static int randBetween(int start, int end) {
        return start + (int)Math.round(Math.random() * (end - start));
    }
	public void sendNotif(){
			
			AlarmManager manager =(AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent myintent=new Intent(ctx, ReciverServ.class);
			// Request code 800 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each run's
			// alarm replaces the previous one.
			PendingIntent pintent=PendingIntent.getBroadcast(ctx, 800, myintent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Calendar calendar=Calendar.getInstance();
			time_current = calendar.getTimeInMillis();
			// The hour and minute are then overwritten with a random time from 16:00 to 21:59,
			// plus up to 59 extra seconds. If that time has already passed, for example when the
			// service runs at 22:30, no alarm is set today.
			calendar.add(Calendar.SECOND, 3);
			calendar.set(Calendar.HOUR_OF_DAY, randBetween(16,21));
			calendar.set(Calendar.MINUTE, randBetween(0,59));
			calendar.add(Calendar.SECOND, randBetween(0,59));
			long time=calendar.getTimeInMillis()  ;
			if( time > Calendar.getInstance().getTimeInMillis()){
				
				manager.set(AlarmManager.RTC_WAKEUP, time, pintent );
			}
			Calendar cal = Calendar.getInstance();
			
				
				
				// Only rows with OFF=1 are scheduled, and they are walked from the last row to the
				// first.
				SQLiteDatabase database = new DB(ctx).getWritableDatabase();
				String selection = "OFF=1 ";
				Cursor c = database.query("NOTIFI", null, selection, null, null, null, null);
			 
				if (c.moveToLast()) {
					
					do{
						Intent myint=new Intent(ctx, Notifi.class);
						Bundle b = new Bundle();

						// Column 0 is the row id. It also makes the request code id+10000 distinct
						// for each reminder.
						b.putInt("id", c.getInt(0));
						b.putString("title", c.getString(c.getColumnIndex("TITLE")));
						b.putString("subtitle", c.getString(c.getColumnIndex("SUBTITLE")));

						myint.putExtras(b);
						PendingIntent pint=PendingIntent.getBroadcast(ctx, c.getInt(0)+10000, myint, PendingIntent.FLAG_UPDATE_CURRENT);
					
						     // REPEAT 0 uses today at H:MIN minus the ALERT lead; ALERT 6 is
						     // treated here as no lead.
						     if (c.getInt(c.getColumnIndex("REPEAT"))==0) {
						  	   Calendar calend = Calendar.getInstance();
					
			 	    			calend.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
			 	    			calend.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
			 	    			calend.set(Calendar.SECOND, 0);
			 	    			if (c.getInt(c.getColumnIndex("ALERT"))!=6)
			 	    			calend.setTimeInMillis(calend.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))]);
			 	    			else  calend.setTimeInMillis(calend.getTimeInMillis()-alert[0]);
			 	    			// A lead that moves the alarm before today's midnight (00:30 with 1 h) is the
			 	    			// alarm of tomorrow's reminder.
			 	    			if (calend.getTimeInMillis()<=Calendar.getInstance().getTimeInMillis()) calend.add(Calendar.DATE, 1);
			 	    			if (calend.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()) {
			 	    				
			 	    				manager.set(AlarmManager.RTC_WAKEUP, calend.getTimeInMillis(), pint);
			 	    				
			 	    			}
						     }else
							    	 if (c.getInt(c.getColumnIndex("REPEAT"))==3) {
							    		 // REPEAT 3 uses the stored DAT instant with seconds
							    		 // zeroed, minus the lead. Only a future time is
							    		 // scheduled.
							    		 Calendar calend = Calendar.getInstance();
							    		 calend.setTimeInMillis(c.getLong(c.getColumnIndex("DAT")));
			 	    				calend.set(Calendar.SECOND, 0);
			 	    				calend.setTimeInMillis(calend.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))]);
			 	    				if (calend.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()) {
						    		 manager.set(AlarmManager.RTC_WAKEUP, calend.getTimeInMillis(), pint);
						    		 
			 	    				}
					    	  }else if (c.getInt(c.getColumnIndex("REPEAT"))==1) {
					    		  Calendar calend = Calendar.getInstance();
					    		  calend.set(Calendar.HOUR_OF_DAY, 0);
					    		  calend.set(Calendar.MINUTE, 0);
					    		  calend.set(Calendar.SECOND, 0);
					    		  calend.set(Calendar.MILLISECOND, 0);
								  calend.setTimeInMillis(c.getLong(c.getColumnIndex("DAT")));
					    		  calend.set(Calendar.HOUR_OF_DAY, 0);
			 	    			  calend.set(Calendar.MINUTE, 0);
			 	    			  calend.set(Calendar.SECOND, 0);
			 	    			 calend.set(Calendar.MILLISECOND, 0);
								  // The reminder at H:MIN today, or tomorrow when today's alarm
								  // (H:MIN minus the lead) has passed.
								  Calendar calend1 = Calendar.getInstance();
									calend1.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
				 	    			calend1.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
				 	    			calend1.set(Calendar.SECOND, 0);
				 	    			calend1.set(Calendar.MILLISECOND, 0);
				 	    			if (calend1.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))]<=Calendar.getInstance().getTimeInMillis()) calend1.add(Calendar.DATE, 1);
			 	    			  // weekly reminders fire only for reminders on DAT's weekday
			 	    			  if (calend1.get(Calendar.DAY_OF_WEEK) != calend.get(Calendar.DAY_OF_WEEK)) {
									  // continue inside a do-while jumps to moveToPrevious, so the
									  // loop moves on to the next row without scheduling.
									  continue;   
								  }
									calend1.setTimeInMillis(calend1.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))]);
									if (calend1.getTimeInMillis()>Calendar.getInstance().getTimeInMillis()) {
										manager.set(AlarmManager.RTC_WAKEUP, calend1.getTimeInMillis(), pint);
									}
				 	    			
					    	  }else  if (c.getInt(c.getColumnIndex("REPEAT"))==2) {
			    				
							    	  // REPEAT 2 takes the day of month from DAT and applies it to
							    	  // the current month at H:MIN.
							    	  Calendar calend1 = Calendar.getInstance();
							    	  calend1.setTimeInMillis(c.getLong(c.getColumnIndex("DAT")));
			    			
							    	  int day=calend1.get(Calendar.DAY_OF_MONTH);
							    	  Calendar calend = Calendar.getInstance();
							    	  // A day beyond the current month's length rolls into the
							    	  // next month, because Calendar is lenient by default.
							    	  calend.set(Calendar.DAY_OF_MONTH, day);
			 	    				calend.set(Calendar.HOUR_OF_DAY, c.getInt(c.getColumnIndex("H")));
			 	    				calend.set(Calendar.MINUTE, c.getInt(c.getColumnIndex("MIN")));
			 	    				calend.set(Calendar.SECOND, 0);
			 	    				calend.set(Calendar.MILLISECOND, 0);
								
			 	    				long alarmTime = calend.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))];
			 	    				// If this month's time has already passed, the same day next
			 	    				// month is used. For example, with DAT on the 5th and today
			 	    				// the 20th, the alarm is set for the 5th of next month.
			 	    				if (alarmTime<Calendar.getInstance().getTimeInMillis()) {
			    					calend.add(Calendar.MONTH, 1);
			    					alarmTime = calend.getTimeInMillis()-alert[c.getInt(c.getColumnIndex("ALERT"))];
			 	    				}
			 	    				if (alarmTime>Calendar.getInstance().getTimeInMillis()) {
			 	    				manager.set(AlarmManager.RTC_WAKEUP, alarmTime, pint);
							    }
							}
			    					
			    			
					     } while (c.moveToPrevious());
				}
				c.close();
			
				Intent it = new Intent(this,MyService.class);
				// Request code 111111 identifies the daily restart of this service.
				PendingIntent pp = PendingIntent.getService(this, 111111, it, PendingIntent.FLAG_UPDATE_CURRENT);
				
		    	   Calendar calend = Calendar.getInstance();
				// Sets tomorrow at 00:00:01; a day past the month's end rolls over through
				// Calendar's leniency.
				calend.set(Calendar.DAY_OF_MONTH, calend.get(Calendar.DAY_OF_MONTH)+1);
				calend.set(Calendar.HOUR_OF_DAY,0);
				calend.set(Calendar.MINUTE,0);
				calend.set(Calendar.SECOND,1);
				  manager.set(AlarmManager.RTC_WAKEUP, calend.getTimeInMillis(), pp);	
				  
				  // setRepeating with the same PendingIntent replaces the one-shot alarm set just
				  // above, leaving a daily restart.
				  manager.setRepeating(AlarmManager.RTC_WAKEUP,calend.getTimeInMillis(),AlarmManager.INTERVAL_DAY, pp);
				// All work has finished synchronously, so the service stops itself immediately.
				stopService(new Intent(this, MyService. class));
		}
	
	
}
