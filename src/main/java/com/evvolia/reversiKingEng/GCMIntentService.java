/*
 * Handles push events passed on by the GCM base service. onMessage turns a received message into a
 * status-bar notification. What tapping it opens depends on the "site" extra. With no site, it
 * opens the game's main activity. A two-character prefix selects an app-store screen, with the
 * product id taken from the text after the prefix. Anything else is opened as a browsable URI.
 * onRegistered posts the registration id, a fixed game id, a carrier code and the network country
 * to a registration server on a background thread. LGMarketVersionCheck decides which store intent
 * the "l:" prefix gets. The other callbacks only log.
 */
package com.evvolia.reversiKingEng;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
        
        /**
         * Form field names used in the registration POST built by onRegistered.
         */
        public final String GAMEID = "gameid";
        public final String MNC = "mnc";
        public final String DEVICEID= "deviceid";
        public final String COUNTRY = "country";
        
        /**
         * Registration endpoint read from the "gcm.server" system property, falling back to the
         * built-in default when the property is unset.
         */
        public final String URL_SVR = System.getProperty("gcm.server", "http://push.example:18080/gcm/gcmClientReg");
        
        /**
         * Carrier codes. Only GOO_MNC is ever sent, by onRegistered.
         */
        public final String SKT_MNC = "s";
        public final String KT_MNC  = "k";
        public final String LGU_MNC = "l";
        public final String GOO_MNC = "g";
        
        /**
         * Prefixes recognised in the "site" extra. Each is exactly two characters, which is why
         * the branches use substring(2) to get the product id; for example "s:P123" yields "P123".
         */
        public final String SKT_PAGE = "s:";
        public final String KT_PAGE  = "k:";
        public final String LGU_PAGE = "l:";
        
        /**
         * Results of LGMarketVersionCheck, which pick the intent built in the "l:" branch.
         */
        public final int NOT_INSTALLED         = 0;
        public final int OLD_VERSION_INSTALLED = 1;
        public final int NEW_VERSION_INSTALLED = 2;
        
        private int marketVersion;
        
      //LG Uplus Market Package Name
      private final String PRE_PACKAGENAME = "android.lgt.appstore";
      /**
       * Two store package names. LGMarketVersionCheck maps the first to OLD_VERSION_INSTALLED and
       * the second to NEW_VERSION_INSTALLED.
       */
      private final String NEW_PACKAGENAME = "com.lguplus.appstore";

        // Use your PROJECT ID from Google API into SENDER_ID
        public static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
        private static final String tag = "GCMIntentService";

        /**
         * Android creates services through the no-argument constructor, so this one passes
         * PROJECT_ID to the base class as the sender id.
         */
        public GCMIntentService() {
                super(PROJECT_ID);              
        }

        public GCMIntentService(String senderId) {
                super(senderId);
        }

        @Override
        protected void onMessage(Context context, Intent intent) {
               
                // Only the RECEIVE action builds a notification. Any other action leaves the
                // method without doing anything.
                boolean receiveIntent = intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE");
               
                try {
                        if (receiveIntent) {
                               
                                PendingIntent pendIntent = null;
                                
                                // Title and message arrive URL-encoded and are decoded as UTF-8;
                                // for example "a%20b+c" becomes "a b c".
                                String strTitle = URLDecoder.decode(intent.getStringExtra("title"), "UTF-8");
                                String strMsg = URLDecoder.decode(intent.getStringExtra("msg"), "UTF-8");
                                String strSite = intent.getStringExtra("site");
                               
                               
                                NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                
                               
                                // With no site, tapping the notification starts the main activity
                                // in a new task.
                                if(strSite == null){
                                       
                                        Intent noti = new Intent(context, ReversiMaster.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        
                                        pendIntent =
                                                        PendingIntent.getActivity(context, 0, noti, 0);
                                       
                                } else {
                                       
                                        // The "s:" branch targets an explicit component with a
                                        // custom action and passes the URI extra as bytes in the
                                        // form "PRODUCT_VIEW/<pid>/0".
                                        if(strSite.startsWith(SKT_PAGE)){            // Open T Store
                                               
                                                Intent it = new Intent();
                                                String strPid = strSite.substring(2);
                                                
                                                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                it.setClassName("com.skt.skaf.A000Z00040",
                                                                "com.skt.skaf.A000Z00040.A000Z00040");
                                                it.setAction("COLLAB_ACTION");
                                                it.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + strPid + "/0").getBytes());      //필수
                                                it.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");                                        //필수, 상품전시를 요청하는 사업자 코드
                                                
                                                // FLAG_UPDATE_CURRENT makes a later message's extras
                                                // replace those held by a matching pending intent
                                                // that already exists with request code 0, so a new
                                                // product id is not lost.
                                                pendIntent =
                                                                PendingIntent.getActivity(context, 0, it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
                                                
                                        } else if(strSite.startsWith(KT_PAGE)){      // Open Olleh Market
                                               
                                                // The "k:" branch resolves its target by MIME type
                                                // and carries the product id in the P_ID extra.
                                                Intent it = new Intent(Intent.ACTION_VIEW);
                                                String strPid = strSite.substring(2);
                                                it.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
                                                it.putExtra("CONTENT_TYPE", "APPLICATION"); 
                                                it.putExtra("P_TYPE", "c");                             
                                                it.putExtra("P_ID", strPid);                                    
                                                it.putExtra("N_ID", "A001");
                                                
                                                pendIntent =
                                                                PendingIntent.getActivity(context, 0, it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
                                                
                                        } else if(strSite.startsWith(LGU_PAGE)){     // Open LG U+ Store
                                               
                                                // Stays null when neither store package is
                                                // installed, which leaves pendIntent null, so no
                                                // notification is shown.
                                                Intent it = null;
                                                
                                                //LG단말, LG U+경우에 따라 분기되어야 함.
                                                switch(LGMarketVersionCheck(context)) {
                                                case NEW_VERSION_INSTALLED:
                                                        String strPid = strSite.substring(2);                                                   
                                                        String uriData = "ozstore://STORE/PID="+strPid;
                                                        
                                                        it = new Intent("ozstore.external.linked");
                                                        it.setData(Uri.parse(uriData));
                                                        break;
                                                        
                                                // The older store gets an explicit component and a
                                                // payload extra "PID=<pid>". strPid reuses the
                                                // variable declared in the case above, because all
                                                // cases of a switch share one scope.
                                                case OLD_VERSION_INSTALLED:
                                                        strPid = strSite.substring(2);
                                                        it = new Intent();
                                                        
                                                        it.setClassName("android.lgt.appstore", "android.lgt.appstore.Store");
                                                        it.putExtra("payload", "PID="+strPid);                  //"PID=A0000000081" <- 실제 상품 PID 값
                                                        
                                                        break;

                                                }

                                                if (it != null) {
                                                        pendIntent =
                                                                        PendingIntent.getActivity(context, 0, it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT);
                                                }
                                               
                                        } else {
                                               
                                                // Any other site is parsed as a URI and shown with
                                                // ACTION_VIEW, limited to activities that accept the
                                                // browsable category.
                                                Uri uri = Uri.parse(strSite);
                                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                                it.addCategory(Intent.CATEGORY_BROWSABLE);
                                               
                                                pendIntent =
                                                                PendingIntent.getActivity(context, 0, it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
                                               
                                        }
                                       
                                }                       
                                
                               
                               
                                // A notification is posted only when one of the branches produced
                                // a tap action.
                                if(pendIntent != null){
                                        Notification noti = new Notification();
                                        noti.icon = R.drawable.icon; // 앱 아이콘 변경 가능
                                        noti.when = new Date().getTime();
                                        // In the platform's vibration pattern, the values
                                        // alternate between wait and vibrate in milliseconds: wait
                                        // 500, buzz 100, wait 500, buzz 100.
                                        noti.vibrate = new long[] {500, 100, 500, 100};
                                        noti.defaults |= Notification.DEFAULT_SOUND;
                                        // Auto-cancel removes the notification when the user taps
                                        // it.
                                        noti.flags = Notification.FLAG_AUTO_CANCEL;
                                        noti.tickerText = strTitle;
                                        // The fields set above are carried into a builder, which
                                        // then adds the title, text and tap intent before building
                                        // the final notification.
                                        noti = Notification.Builder.recoverBuilder(context, noti).setContentTitle(strTitle).setContentText(strMsg).setContentIntent(pendIntent).build();
                                        // Uses the fixed id 0, so each new message replaces the
                                        // previous notification instead of adding another.
                                        notiManager.notify(0, noti);
                                }
                                
                        }
                       
                } catch(Exception e) {
                        // Decoding or intent errors are only logged, and that message is dropped.
                        Log.e(tag, "onMessage. exception : " + e, e);
                }
        }

       
        @Override
        protected void onError(Context context, String errorId) {
                Log.d(tag,  "onError. errorId : " + errorId);
        }

        @Override
        protected void onRegistered(Context context, final String regId) {

                Log.d(tag, "onRegistered. regId : " + regId);
              
                // The HTTP POST runs on a new thread so this callback returns without waiting for
                // the server.
                Thread thread = new Thread(new Runnable() {
                         public void run() {                            
                                 try {
                                         
                                         // The country comes from the ISO code of the current
                                         // network.
                                         TelephonyManager mng = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
                                         String country = mng.getNetworkCountryIso();
                                         
                                         List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

                                          // Field values: the fixed game id, the GOO_MNC code, the
                                          // registration id and the country.
                                          nameValuePairs.add(new BasicNameValuePair(GAMEID,"1104"));
                                          
                                          nameValuePairs.add(new BasicNameValuePair(MNC,GOO_MNC));
                                          
                                          nameValuePairs.add(new BasicNameValuePair(DEVICEID,regId));
                                         
                                         nameValuePairs.add(new BasicNameValuePair(COUNTRY,country));
                                         

                                         HttpClient httpClient = new DefaultHttpClient();
                                          HttpPost httpPost = new HttpPost(URL_SVR);
                                          
                                          // Values are form-URL-encoded using the EUC-KR charset.
                                          httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"EUC-KR"));
                                          
                                          // The response is ignored. Any failure is printed and
                                          // never retried, so the server may never learn of this
                                          // registration id.
                                          httpClient.execute(httpPost);
                                          
                                 }
                                 catch (Exception e) {
                                         System.out.println("Exception : "+e.getMessage());
                                   }
                          }
                  });
                  thread.start(); 
              
        }

        @Override
        protected void onUnregistered(Context context, String regId) {
             
                Log.d(tag, "onUnregistered. regId : " + regId);
        }
       

        @Override
        protected boolean onRecoverableError(Context context, String errorId) {
                Log.d(tag, "onRecoverableError. errorId : " + errorId);
                // Leaves the retry decision to the base class.
                return super.onRecoverableError(context, errorId);
        }


    //LG마켓 버전 체크
  private int LGMarketVersionCheck(Context act)
  {
          // Scans the installed packages and stops at the first one matching either store name. If
          // both are installed, whichever comes first in the list decides. If neither matches, the
          // result stays NOT_INSTALLED.
          int maketVersion = NOT_INSTALLED;
          PackageManager pm = act.getPackageManager();
          
          // Flag 0 requests no extra package details, since only package names are compared.
          List<PackageInfo> appinfo = pm.getInstalledPackages(0);

          for (int i=0; i < appinfo.size(); i++)
          {
               PackageInfo pi = appinfo.get(i);
               //LG전자단말, LG U+경우
               
               if (pi.packageName.equals(PRE_PACKAGENAME))
               {
                   maketVersion = OLD_VERSION_INSTALLED;
                   break;
               }else if (pi.packageName.equals(NEW_PACKAGENAME)){
                   maketVersion = NEW_VERSION_INSTALLED;
                   break;
               }
               else
               {
                  maketVersion = NOT_INSTALLED;
               }
        
          }
          
          return maketVersion;

      }
}
