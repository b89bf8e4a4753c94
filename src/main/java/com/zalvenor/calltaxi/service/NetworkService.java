package com.zalvenor.calltaxi.service;

import app.adapter.PostOfficeDbHelper;
import app.address.DatabaseUtil;
import app.taxi.net.ServiceCompatBase;
import app.taxi.net.SocketClientThread;
import app.util.ByteBuilder;
import util.HttpClientProvider;
import app.util.Place;
import devicemanager.SdkConfig;
import tech.velreto.tpdirect.api.TPDUrls;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.zalvenor.calltaxi.R;
import com.zalvenor.calltaxi.activity.BaseActivity;
import com.zalvenor.calltaxi.activity.LoginActivity;
import com.zalvenor.calltaxi.activity.MapsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class NetworkService extends ServiceCompatBase {
    static NetworkService instance;
    public static Socket socket;
    public static String userId="";
    public static String pnrPhone="";
    public static String pnrId="";
    public static String systemType="Android";
    public static String deviceId="";
    public static String ticketCode="";
    public static String[] otherAreas={"台灣,886"};
    public static String[] textLocks={"%","^","=","*","|","$","`"};
    public static List savedCities=new ArrayList();
    public static List cities=new ArrayList();
    public static List history_cities=new ArrayList();
    public static List allowCities=new ArrayList();
    public static String title_city="";
    public static boolean hideBack=true;
    public static List cachedAds=new ArrayList();
    public static String notify_number="";
    public static List notifyList=new ArrayList();
    public static String notifyJson="";
    public static List defaultAddress=new ArrayList();
    public static List oldAddress=new ArrayList();
    public static List recentAddress=new ArrayList();
    public static int maxLen=100000;
    public static String ipList2="203.0.113.10;203.0.113.11";
    public static int port2=7107;
    public static int gpsWaitsecs=30;
    public static int failConnTimes=0;
    public static String msg="";
    public static HashMap dataSource=new HashMap();
    public static SocketClientThread clientThread=null;
    public static Handler handler=null;
    public static Drawable adImage=null;
    public static String advLink="";
    public static String adUrl="";
    public static String adText="";
    public static String pushMessage="";
    public static String contactInfo="";
    public static String supportEmail="";
    public static String trialInfo="";
    public static double cmsFare=70.0;
    public static double sdFare=1.25;
    public static double sdUnit=5.0;
    public static double sdPerc=0.25;
    public static double sdRate1=1.0;
    public static double sdRate2=1.0;
    public static int ntoken=0;
    public static int failCmd=0;
    public static String callNum="";
    public static String callName="";
    public static boolean isWgsFree=true;
    public static double startLat = 25.041568;
    public static double startLng = 121.54403;
    public static double baseErr = 384.0;
    public static String downMsg = "";
    public static String statusMsg = "";
    public static boolean rebooted = true;
    public static boolean isFirst = true;
    public static String finalorderNo="";
    public static String cusPickName="";
    public static String cusPickTel="";
    public static String cusPickAddr="";
    public static String cusCaseId="";
    public static String cusTaxiCode="";
    public static String cusDesAddr="";
    public static String cusRemark="";
    public static String serCarColor="";
    public static String serPlate="";
    public static String serCarType="";
    public static int cusState=0;
    public static int tripMode=1;
    public static String cusOrderId="";
    public static String cusUseMoney="0";
    public static int useBonus=0;
    public static int day_limits=0;
    public static int now_day=0;
    public static String arr_nums="";
    public static String use_days="";
    public static String use_days2="";
    public static String selectedCar="";
    public static String selectedCarId="";
    public static String inited="0";
    public static String last_order="";
    public static String adBroadcastAction = "com.gotaxiking.ad";
    public static String adHost = "203.0.113.12";
    public static int adPort = 8899;

    // What the login reply (LoginActivity) sets.
    public static String passengerId = "";
    public static String phoneNumber = "";
    public static String password = "";
    public static String countryCode = "";
    public static String phoneOsType = "";
    public static boolean showActivateSms = true;
    public static boolean activateBySms = false;
    public static int serverPort = 7107;
    public static String serviceAccount = "";
    public static List fleetInfoList = new ArrayList();
    public static List taxiServiceList = new ArrayList();
    public static List specialNoticeList = new ArrayList();
    public static List carTypeList = new ArrayList();
    public static List paxCountyList = new ArrayList();
    public static List shuttleDestinationList = new ArrayList();
    public static List mtpInfoList = new ArrayList();
    public static String taxiFeeList = "";
    public static HashMap carPictureMap = new HashMap();
    public static String carPictureList = "";
    public static String servicePictureList = "";
    public static double taxiBasicFee = 0;
    public static double taxiBasicDistance = 0;
    public static double taxiUnitFee = 0;
    public static double taxiUnitDistance = 0;
    public static double taxiFeeTopFactor = 0;
    public static double taxiFeeBottomFactor = 0;
    public static int extraDispatchTimes = 0;
    public static int dispatchInterval = 0;
    public static int enableSelectDriver = 0;
    public static int heartBeat = 0;
    public static int showFleet = 0;
    public static int showCar = 0;
    public static String enableCoupon = "";
    public static String enableReserve = "";
    public static int reserveMinMinute = 0;
    public static int reserveMaxMinute = 0;
    public static String paymentMethod = "";
    public static String sipServerGw = "";
    public static String googleMapKey = "";
    public static String fareUrl = "";
    public static String contractUrl = "";
    public static String readMeUrl = "";
    public static String appCarLocationUrl = "";
    public static String meNGoCardNo = "";
    public static String meNGoIdent = "";
    public static String meNGoMaxCutBon = "";
    public static String appId = "";
    public static String appKey = "";
    public static String appOsMerchantId = "";
    public static String androidMerchantPublicKey = "";
    public static String employeeId = "";
    public static String employeeName = "";
    public static String employeeStatus = "";
    public static String companyTaxIdNumber = "";
    public static String pnrCompany = "";
    public static String departmentName = "";
    public static int companyPayStatus = 0;
    /** Whether a new account may be used at once, without the activation code. */
    public static boolean directRegister = false;

    HashMap receivers=new HashMap();
    AdThread adthd=null;
    PowerManager.WakeLock wl=null;
    int notifyId=1;
    NotificationManager notifyMgr=null;
    String fileSn = "0";

    public static String trimFloorSuffix(String addr) {
        List suffixes = new ArrayList();
        suffixes.add("樓");
        if (suffixes.size() > 0) {
            while(suffixes.contains(addr.substring(addr.length() - 1))) {
                String tmp = addr;
                boolean trimmed = false;

                while(tmp.length() > 0) {
                    tmp = tmp.substring(0, tmp.length() - 1);
                    if (tmp.endsWith("號") || tmp.endsWith("弄") || tmp.endsWith("巷") || tmp.endsWith("段") || tmp.endsWith("路") || tmp.endsWith("街") || tmp.endsWith("大道")) {
                        addr = tmp;
                        trimmed = true;
                        break;
                    }
                }

                // nothing left to trim, stop instead of looping forever
                if (!trimmed) {
                    break;
                }
            }
        }

        return addr;
    }

    private boolean handleAdResponse(String response){
        boolean isResponseError = false;
        try {
            isResponseError = false;
            String[] lines = response.split("\\$");
            String time = "5";
            String act = "";
            String ret = "";
            String fileUrl = "";
            String detailFileUrl = "";
            String messageTxt = "";
            for (String line : lines) {
                String[] props = line.split("\\^");
                for (String prop : props) {
                    int idx = prop.indexOf("=");
                    if (idx != -1) {
                        String key = prop.substring(0, idx);
                        String value = prop.substring(idx + 1);

                        if (key.equals("PnrID")) pnrId = value;
                        else if (key.equals("Act")) act = value;
                        else if (key.equals("Result")) ret = value;
                        else if (key.equals("FileURL")) fileUrl = value;
                        else if (key.equals("DetailFileURL")) detailFileUrl = value;
                        else if (key.equals("FileSN")) fileSn = value;
                        else if (key.equals("Time")) time = value;
                        else if (key.equals("MessageTxt")) messageTxt = value;
                    }
                }
            }

            if (act.equals("PlayFile")) {
                if (ret.equals("0")) {
                    isResponseError = true;
                    adText = "";

                    Drawable drawable = !fileUrl.equals("") ? loadDrawable(fileUrl) : null;
                    adUrl = fileUrl;
                    adImage = drawable;
                    advLink = detailFileUrl;
                    adText = messageTxt;

                    sendBroadcast(new Intent(adBroadcastAction));
                    isResponseError = true;
                } else {
                    log("adReason", "");
                    isResponseError = false;
                }
            } else {
                isResponseError = false;
            }

            log("Ad Read", response);

            if (isResponseError){
                try {
                    if (Integer.parseInt(time) < 0) time = "5";
                } catch (Exception e) {
                    time = "5";
                }

                Thread.sleep(Integer.parseInt(time) * 1000);
            }
        } catch (Exception e) {
        }
        return isResponseError;
    }

    private void showRunningNotification(Intent intent) {
        String appName = this.getResources().getString(R.string.app_name);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "default";
            String channelName = "軟體啟動";
            builder = new NotificationCompat.Builder(this, channelId);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("");
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setSmallIcon(R.drawable.small_icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.large_icon));
        builder.setContentIntent(pi);
        builder.setTicker("歡迎使用，" + appName + "。");
        builder.setContentTitle(appName);
        builder.setContentText("運行中。");
        Notification notification = builder.build();
        notification.flags |= 32;
        notification.flags |= 2;
        if (this.notifyMgr == null) {
            this.notifyMgr = (NotificationManager)this.getSystemService("notification");
        }

        this.notifyMgr.notify(this.notifyId, notification);
    }

    public static String[] parseAddress(Context context, String address) {
        String[] ret = {"", "", "", "", "", "", "", ""};
        if (address != null && address.length() > 2) {
            String addr = address.replaceAll(" ", "");
            try {
                if (addr.substring(2, 3).equals("縣") || addr.substring(2, 3).equals("市")) {
                    ret[0] = addr.substring(0, 3);
                    addr = addr.substring(3);
                }

                if (addr.substring(1, 2).equals("區")) {
                    ret[1] = addr.substring(0, 2);
                    addr = addr.substring(2);
                } else {
                    String last = addr.substring(2, 3);
                    int dot = 0;
                    if (last.equals("鄉") || last.equals("鎮") || last.equals("市") || last.equals("區")) {
                        dot = 3;
                    } else if (addr.substring(3, 4).equals("鄉") || addr.substring(3, 4).equals("區")) {
                        dot = 4;
                    }

                    if (dot != 0) {
                        ret[1] = addr.substring(0, dot);
                        addr = addr.substring(dot);
                    }
                }

                if (ret[0].length() == 0) {
                    addr = ret[1] + addr; //中壢市忠孝路 嘉義市東區
                    ret[1] = "";
                }

                addr = trimFloorSuffix(addr);

                if (addr.endsWith("號")) {
                    int dot = 0;
                    if (addr.indexOf("衖") != -1) {
                        dot = addr.indexOf("衖");
                    } else if (addr.indexOf("弄") != -1) {
                        dot = addr.indexOf("弄");
                    } else if (addr.lastIndexOf("巷") > addr.indexOf("路")) {
                        dot = addr.lastIndexOf("巷");
                    } else if (addr.indexOf("段") != -1) {
                        dot = addr.indexOf("段");
                    } else if (addr.indexOf("路") != -1) {
                        dot = addr.indexOf("路");
                    } else if (addr.indexOf("街") != -1) {
                        dot = addr.indexOf("街");
                    } else if (addr.indexOf("道") != -1) {
                        dot = addr.indexOf("道");
                    } else if (addr.indexOf("線") != -1) {
                        dot = addr.indexOf("線");
                    }

                    if (dot != 0) {
                        String tmp = addr.substring(dot + 1, addr.length() - 1);
                        boolean b = false;
                        String[] split;
                        int length;
                        int i;
                        String no;
                        if (tmp.indexOf("-") == -1) {
                            if (tmp.indexOf("之") != -1) {
                                split = tmp.split("之");
                                length = split.length;
                                i = 0;

                                while(true) {
                                    if (i >= length) {
                                        break;
                                    }

                                    no = split[i];

                                    try {
                                        Integer.parseInt(no);
                                    } catch (Exception e) {
                                        b = true;
                                        break;
                                    }

                                    ++i;
                                }
                            }
                        } else {
                            split = tmp.split("-");
                            length = split.length;
                            i = 0;

                            while(true) {
                                if (i >= length) {
                                    break;
                                }

                                no = split[i];

                                try {
                                    Integer.parseInt(no);
                                } catch (Exception e) {
                                    b = true;
                                    break;
                                }

                                ++i;
                            }
                        }

                        if (!b) {
                            ret[6] = tmp;
                            addr = addr.substring(0, dot + 1);
                        }
                    }
                }

                if (addr.endsWith("衖")) {
                    int dot = 0;
                    if (addr.indexOf("弄") != -1) {
                        dot = addr.indexOf("弄");
                    } else if (addr.lastIndexOf("巷") > addr.indexOf("路")) {
                        dot = addr.lastIndexOf("巷");
                    } else if (addr.indexOf("段") != -1) {
                        dot = addr.indexOf("段");
                    } else if (addr.indexOf("路") != -1) {
                        dot = addr.indexOf("路");
                    } else if (addr.indexOf("街") != -1) {
                        dot = addr.indexOf("街");
                    } else if (addr.indexOf("道") != -1) {
                        dot = addr.indexOf("道");
                    } else if (addr.indexOf("線") != -1) {
                        dot = addr.indexOf("線");
                    }

                    if (dot != 0) {
                        ret[7] = addr.substring(dot + 1, addr.length() - 1);
                        addr = addr.substring(0, dot + 1);
                    }
                }

                if (addr.endsWith("弄")) {
                    int dot = 0;
                    if (addr.lastIndexOf("巷") > addr.lastIndexOf("路")) {
                        dot = addr.lastIndexOf("巷");
                    } else if (addr.lastIndexOf("段") != -1) {
                        dot = addr.lastIndexOf("段");
                    } else if (addr.lastIndexOf("路") != -1) {
                        dot = addr.lastIndexOf("路");
                    } else if (addr.lastIndexOf("街") != -1) {
                        dot = addr.lastIndexOf("街");
                    } else if (addr.lastIndexOf("道") != -1) {
                        dot = addr.lastIndexOf("道");
                    } else if (addr.indexOf("線") != -1) {
                        dot = addr.indexOf("線");
                    }

                    if (dot != 0) {
                        ret[5] = addr.substring(dot + 1, addr.length() - 1);
                        addr = addr.substring(0, dot + 1);
                    }
                }

                if (addr.endsWith("巷")) {
                    int dot = 0;
                    if (addr.lastIndexOf("段") != -1) {
                        dot = addr.lastIndexOf("段");
                    } else if (addr.lastIndexOf("路") != -1) {
                        dot = addr.lastIndexOf("路");
                    } else if (addr.lastIndexOf("街") != -1) {
                        dot = addr.lastIndexOf("街");
                    } else if (addr.lastIndexOf("道") != -1) {
                        dot = addr.lastIndexOf("道");
                    } else if (addr.indexOf("線") != -1) {
                        dot = addr.indexOf("線");
                    }

                    if (dot != 0) {
                        ret[4] = addr.substring(dot + 1, addr.length() - 1);
                        addr = addr.substring(0, dot + 1);
                    }
                }

                if (addr.endsWith("段")) {
                    int dot = 0;
                    if (addr.lastIndexOf("路") != -1) {
                        dot = addr.lastIndexOf("路");
                    } else if (addr.lastIndexOf("街") != -1) {
                        dot = addr.lastIndexOf("街");
                    } else if (addr.lastIndexOf("道") != -1) {
                        dot = addr.lastIndexOf("道");
                    } else if (addr.indexOf("線") != -1) {
                        dot = addr.indexOf("線");
                    }

                    if (dot != 0) {
                        ret[3] = addr.substring(dot + 1, addr.length() - 1);
                        addr = addr.substring(0, dot + 1);
                    }
                }

                ret[2] = addr;
                String county = ret[0];
                String town = ret[1];
                String query;
                SQLiteDatabase db;
                List rows;
                Iterator iterator;
                if (county.equals("")) {
                    db = PostOfficeDbHelper.getDatabase(context);
                    try {
                        rows = BaseActivity.queryStrings(db, "SELECT DISTINCT County FROM Address WHERE 1 = 1");
                        iterator = rows.iterator();

                        while(iterator.hasNext()) {
                            query = (String)iterator.next();
                            if (addr.indexOf(query) == 0) {
                                county = query;
                                log("County", query);
                                break;
                            }
                        }

                        if (!county.equals("")) {
                            addr = addr.substring(county.length());
                        }
                    } catch (Exception e) {
                    }
                }

                if (town.equals("")) {
                    db = PostOfficeDbHelper.getDatabase(context);
                    try {
                        rows = BaseActivity.queryStrings(db, "SELECT DISTINCT Town FROM Address WHERE 1 = 1");
                        iterator = rows.iterator();

                        while(iterator.hasNext()) {
                            query = (String)iterator.next();
                            if (addr.indexOf(query) == 0) {
                                town = query;
                                log("Town", query);
                                break;
                            }
                        }

                        if (!town.equals("")) {
                            addr = addr.substring(town.length());
                        }
                    } catch (Exception e) {
                    }
                }

                if (addr.length() < 8 && (addr.endsWith("路") || addr.endsWith("街") || addr.endsWith("道")) || county.equals("") || town.equals("")) {
                    return ret;
                }

                db = PostOfficeDbHelper.getDatabase(context);
                query = "SELECT DISTINCT Street FROM Address WHERE 1 = 1";
                if (!county.equals("")) {
                    query = query + " AND County = '" + county.replace("'", "''") + "'";
                }

                if (!town.equals("")) {
                    query = query + " AND Town = '" + town.replace("'", "''") + "'";
                }

                query = query + " ORDER BY LENGTH(Street) DESC";

                String road;
                try {
                    rows = BaseActivity.queryStrings(db, query);
                    iterator = rows.iterator();

                    while(true) {
                        if (!iterator.hasNext()) {
                            road = "";
                            break;
                        }

                        road = (String)iterator.next();
                        if (addr.indexOf(road) == 0) {
                            log("Road", road);
                            break;
                        }
                    }

                    if (road.equals("")) {
                        return ret;
                    }

                    addr = addr.substring(road.length());
                    log("NewAddr", addr);
                    int dot = addr.indexOf("段");
                    if (dot > 0 && dot <= 2) {
                        ret[3] = addr.substring(0, dot);
                        addr = addr.substring(ret[3].length() + 1);
                    }

                    dot = addr.indexOf("巷");
                    if (dot > 0 && dot <= 5) {
                        ret[4] = addr.substring(0, dot);
                        addr = addr.substring(ret[4].length() + 1);
                    }

                    dot = addr.indexOf("弄");
                    if (dot > 0 && dot <= 3) {
                        ret[5] = addr.substring(0, dot);
                        addr = addr.substring(ret[5].length() + 1);
                    }

                    dot = addr.indexOf("衖");
                    if (dot > 0 && dot <= 3) {
                        ret[7] = addr.substring(0, dot);
                        addr = addr.substring(ret[7].length() + 1);
                    }

                    dot = addr.indexOf("號");
                    if (dot > 0 && dot <= 8) {
                        try {
                            String tmp = addr.substring(0, dot);
                            String[] split;
                            int length;
                            int i;
                            if (tmp.indexOf("-") != -1) {
                                split = tmp.split("-");
                                length = split.length;

                                for(i = 0; i < length; ++i) {
                                    String part = split[i];
                                    Integer.parseInt(part);
                                }
                            } else if (tmp.indexOf("之") != -1) {
                                split = tmp.split("之");
                                length = split.length;

                                for(i = 0; i < length; ++i) {
                                    String part = split[i];
                                    Integer.parseInt(part);
                                }
                            }

                            ret[6] = tmp;
                            addr = addr.substring(tmp.length() + 1);
                        } catch (Exception e) {
                        }
                    }
                } catch (SQLException e) {
                    log("Query Error", e.getMessage());
                    return ret;
                }

                ret[2] = road;
                return ret;
            } catch (Exception e) {
                return ret;
            }
        }
        return ret;
    }

    public static void loadConfig() {
        String state = Environment.getExternalStorageState();
        if (!state.equals("removed")) {
            try {
                File dir = Environment.getExternalStorageDirectory();
                File configFile = new File(dir.getAbsolutePath() + "/CubicDesign/Config.txt");
                if (configFile.exists()) {
                    FileInputStream is = new FileInputStream(configFile);
                    ByteBuilder bb = new ByteBuilder(0);

                    while(true) {
                        byte[] buf = new byte[1024];
                        int len = is.read(buf);
                        if (len <= 0) {
                            String contents = new String(bb.toByteArray(), "UTF-8");
                            is.close();
                            bb.clear();
                            String[] info = contents.split("\r\n");

                            for(int i = 0; i < info.length; ++i) {
                                String line = info[i];
                                int idx = line.indexOf("=");
                                if (idx != -1) {
                                    String key = line.substring(0, idx);
                                    String value = line.substring(idx + 1);
                                    if (key.equals("IPAddress")) {
                                        String[] tmp = value.split("\\:");
                                        if (tmp.length == 2) {
                                            String ip = tmp[0];
                                            int port = Integer.valueOf(tmp[1]);
                                            ipList2 = ip;
                                            port2 = port;
                                        }
                                    } else if (key.equals("GeoIPAddress")) {
                                        geoHost = value;
                                    } else if (key.equals("AdIPAddress")) {
                                        String[] tmp = value.split("\\:");
                                        if (tmp.length == 2) {
                                            adHost = tmp[0];
                                            adPort = Integer.valueOf(tmp[1]);
                                        }
                                    } else if (key.equals("PayApiURL")) {
                                        PayApiUrls.point(value);
                                    }
                                }
                            }
                            break;
                        }

                        bb.append(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                log("LoadIP", e.getMessage());
            }
        }

    }

    private Drawable loadDrawable(String url) {
        Drawable d = null;

        try {
            InputStream is = (InputStream)(new URL(url)).getContent();
            d = Drawable.createFromStream(is, "google");
        } catch (Exception e) {
        }

        if (d == null) {
            try {
                Bitmap bmp = this.downloadBitmap(url);
                d = new BitmapDrawable(bmp);
            } catch (Exception e) {
                return null;
            }
        }

        return d;
    }

    public static void log(String tag, String msg) {
        List list = new ArrayList();
        String text;
        if (msg == null) {
            text = "string is null";
        } else {
            text = msg;
        }

        for(int maxLog = 2048; text.length() > maxLog; text = text.substring(maxLog)) {
            list.add(text.substring(0, maxLog));
        }

        if (!text.equals("")) {
            list.add(text);
        }

        Iterator iterator = list.iterator();

        while(iterator.hasNext()) {
            String str = (String)iterator.next();

            try {
                if (tag != null && msg != null && !tag.equals("") && !str.equals("")) {
                    Log.e(tag, str);
                } else {
                    Log.e(tag, "empty or null");
                }
            } catch (Exception e) {
            }
        }

    }

    public static String urlEncode(String s) {
        try {
            if (s != null && !s.equals("")) {
                return URLEncoder.encode(s, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
        }

        return "";
    }

    public static boolean isValidEmail(String source) {
        Pattern p = Pattern.compile("^([a-zA-Z0-9_\\.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+$");
        Matcher m = p.matcher(source);
        return m.matches();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("^[0-9]{8,15}$");
    }

    public static boolean accepts(String viewName) {
        return true;
    }

    public static synchronized void stopSocketThread() {
        if (clientThread != null) {
            clientThread.stopConnection();
            clientThread = null;
        }

    }

    public static synchronized void startSocket() {
        startSocket(0);
    }

    public static synchronized void startSocket(int period) {
        try {
            stopSocketThread();
            clientThread = new SocketClientThread(instance, period);
            clientThread.start();
        } catch (Exception e) {
        }

    }

    private Bitmap downloadBitmap(String url) throws IOException {
        HttpGet request = new HttpGet(url.toString());
        HttpResponse response = HttpClientProvider.getClient().execute(request);
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("Download failed, HTTP response code " + statusCode + " - " + statusLine.getReasonPhrase());
        } else {
            HttpEntity entity = response.getEntity();
            byte[] imageData = EntityUtils.toByteArray(entity);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,imageData.length);
            return bitmap;
        }
    }

    private static Account findGoogleAccount(AccountManager accMgr) {
        Account[] accounts = accMgr.getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0] : null;
    }

    public static List filterCities(BaseActivity act, List rows){
        List cityPriority = new ArrayList();
        List cities = new ArrayList();
        cityPriority.add("台北市");
        cityPriority.add("新北市");
        cityPriority.add("基隆市");
        cityPriority.add("桃園市");
        cityPriority.add("新竹市");
        cityPriority.add("新竹縣");
        cityPriority.add("苗栗縣");
        cityPriority.add("台中市");
        cityPriority.add("彰化縣");
        cityPriority.add("南投縣");
        cityPriority.add("雲林縣");
        cityPriority.add("嘉義市");
        cityPriority.add("嘉義縣");
        cityPriority.add("台南市");
        cityPriority.add("高雄市");
        cityPriority.add("屏東縣");
        cityPriority.add("宜蘭縣");
        cityPriority.add("花蓮縣");
        cityPriority.add("台東縣");

        String packageName = act.getPackageName();
        packageName.equals("com.zalvenor.calltaxi");
        if (packageName.equals("com.taxicm.calltaxi") || packageName.equals("com.taxidws.calltaxi") || packageName.equals("com.taxisld.calltaxi") || packageName.equals("com.taxias.calltaxi") || packageName.equals("com.taxihh.calltaxi")) {
            String[] cmsAreas = "桃園市,新北市,台北市,新竹市,新竹縣,苗栗縣".split(",");

            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if (cityPriority.contains(cmsArea)) {
                    cityPriority.remove(cmsArea);
                }

                cityPriority.add(0, cmsArea);
            }
        }

        if (packageName.equals("com.taxiem.calltaxi") || packageName.equals("com.taxichw.calltaxi") || packageName.equals("com.taxicc.calltaxi") || packageName.equals("com.taxiswm.calltaxi")) {
            String[] cmsAreas = "台中市,彰化縣,南投縣,雲林縣,苗栗縣".split(",");

            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if (cityPriority.contains(cmsArea)) {
                    cityPriority.remove(cmsArea);
                }

                cityPriority.add(0, cmsArea);
            }
        }

        if (packageName.equals("com.zalvenor.calltaxi") || packageName.equals("com.taxinim.calltaxi") || packageName.equals("com.taxicch.calltaxi") || packageName.equals("com.taxitl.calltaxi") || packageName.equals("com.taxihu.calltaxi") || packageName.equals("com.taxisw.calltaxi")) {
            String[] cmsAreas = "高雄市,台南市,屏東縣,嘉義縣,嘉義市".split(",");

            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if (cityPriority.contains(cmsArea)) {
                    cityPriority.remove(cmsArea);
                }

                cityPriority.add(0, cmsArea);
            }
        }

        if (packageName.equals("com.tainantaxi.calltaxi") || packageName.equals("com.tainancht.calltaxi")) {
            String[] cmsAreas = "台南市,高雄市,屏東縣,嘉義縣,嘉義市".split(",");

            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if (cityPriority.contains(cmsArea)) {
                    cityPriority.remove(cmsArea);
                }

                cityPriority.add(0, cmsArea);
            }
        }

        if (packageName.equals("com.taxicho.calltaxi") || packageName.equals("com.taxich.calltaxi") || packageName.equals("com.taxite.calltaxi")) {
            String[] cmsAreas = "花蓮縣,台東縣,宜蘭縣".split(",");

            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if (cityPriority.contains(cmsArea)) {
                    cityPriority.remove(cmsArea);
                }

                cityPriority.add(0, cmsArea);
            }
        }
        if(packageName.equals("com.taxipdd.calltaxi")){
            String[] cmsAreas = "屏東縣,高雄市,台南市,嘉義縣,嘉義市".split(",");
            for(int i = cmsAreas.length - 1; i >= 0; --i) {
                String cmsArea = cmsAreas[i];
                if(cityPriority.contains(cmsArea)){
                    cityPriority.remove(cmsArea);
                }
                cityPriority.add(0, cmsArea);
            }
        }
        Iterator cityIterator = cityPriority.iterator();
        while(true) {
            while(true) {
                String city;
                do {
                    if (!cityIterator.hasNext()) {
                        return cities;
                    }

                    city = (String)cityIterator.next();
                } while(NetworkService.allowCities.size() > 0 && !NetworkService.allowCities.contains(city));

                Iterator rowIterator = rows.iterator();

                while(rowIterator.hasNext()) {
                    if(city.equals(rowIterator.next())) {
                        cities.add(city);
                        break;
                    }
                }
            }
        }
    }

    public static String getGoogleAccountName(Context context) {
        Account account = findGoogleAccount(AccountManager.get(context));
        if (account == null) {
            return "";
        }
        return account.name;
    }

    public static String httpGet(String url) {
        return httpGet(url, 3000, 5000);
    }

    public static String httpGet(String url, int connectTimeout, int readTimeout) {
        String result = "";
        if (!geoHost.equals("")) {
            url = url.replaceFirst("^https?://(nominatim\\.openstreetmap\\.org|maps\\.google\\.com|maps\\.googleapis\\.com)/", "http://" + geoHost + "/");
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("User-agent", "IE/6.0");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.connect();
            InputStream is = connection.getInputStream();
            ByteBuilder bb = new ByteBuilder(0);
            while (true) {
                byte[] buf = new byte[1024];
                int len = is.read(buf);
                if (len == -1) {
                    break;
                }
                bb.append(buf, 0, len);
            }
            result = new String(bb.toByteArray());
            connection.disconnect();
            bb.clear();
        } catch (Exception e) {
            log("http get ex", e.getMessage());
        }
        if (result.equals("")) {
            // retry once with the default timeouts
            try {
                log("http uc", "Start");
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("User-agent", "IE/6.0");
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                connection.connect();
                ByteBuilder bb = new ByteBuilder(0);
                int loopTimes = 0;
                while (true) {
                    byte[] buf = new byte[1024];
                    int len = connection.getInputStream().read(buf);
                    if (len == -1) {
                        break;
                    }
                    bb.append(buf, 0, len);
                    loopTimes++;
                }
                log("http", "looptimes:" + String.valueOf(loopTimes));
                result = new String(bb.toByteArray()).trim();
                connection.disconnect();
                bb.clear();
                return result;
            } catch (Exception e) {
                log("http uc ex", e.getMessage());
            }
        }
        return result;
    }

    public static Intent getLaunchIntent(Context context){
        Intent localIntent = null;
        if (context.getSharedPreferences("TaxiKing", Context.MODE_PRIVATE).getBoolean("OldVersionIntentAPP", true)){
            localIntent = new Intent(Intent.ACTION_MAIN);
            localIntent.setComponent(new ComponentName(context, LoginActivity.class));
            localIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }else {
            String packageName = context.getApplicationContext().getPackageName();
            PackageManager packMgr = context.getPackageManager();
            localIntent = packMgr.getLaunchIntentForPackage(packageName);
            if (localIntent == null) {
                System.out.println("APP not found!");
            }
        }

        return localIntent;
    }

    public static void applyServerConfig(String pkg) {
        switch (pkg) {
            case "com.taxichw.calltaxi":
                port2 = 15642;
                break;
            case "com.taxicc.calltaxi":
                port2 = 11234;
                supportEmail = "fleet-a@mail.example";
                break;
            case "com.taxipn.calltaxi":
                port2 = 16022;
                supportEmail = "fleet-b@mail.example";
                break;
            case "com.taxihu.calltaxi":
                port2 = 10702;
                supportEmail = "fleet-c@mail.example";
                break;
            case "com.taxihpp.calltaxi":
                port2 = 10252;
                break;
            case "com.tainancht.calltaxi":
                port2 = 10302;
                break;
            case "com.taxias.calltaxi":
                port2 = 10204;
                break;
            case "com.taxigcw.calltaxi":
                port2 = 10822;
                supportEmail = "service@mail.example";
                break;
            case "com.taxifuj.calltaxi":
                port2 = 16082;
                break;
            case "com.taxicho.calltaxi":
                port2 = 16002;
                break;
            case "com.taxinim.calltaxi":
                port2 = 10902;
                break;
            case "com.taxisw.calltaxi":
                port2 = 10602;
                break;
            case "com.taxitl.calltaxi":
                port2 = 10732;
                break;
            case "com.taxicm.calltaxi":
                port2 = 6105;
                break;
            case "com.taxifst.calltaxi":
                port2 = 10532;
                break;
            case "com.taxiswm.calltaxi":
                port2 = 10272;
                break;
            case "com.hstaxi.calltaxi":
                port2 = 10333;
                break;
            case "com.taxisld.calltaxi":
                port2 = 9144;
                break;
            case "com.taxihh.calltaxi":
                port2 = 10502;
                break;
            case "com.taxishr.calltaxi":
                port2 = 10632;
                break;
            case "com.taxiem.calltaxi":
                port2 = 10822;
                supportEmail = "fleet-d@mail.example";
                break;
            case "com.taxidaf.calltaxi":
                port2 = 16062;
                break;
            case "com.taxisnf.calltaxi":
                port2 = 10482;
                break;
            case "com.taxicch.calltaxi":
                port2 = 15662;
                break;
            case "com.taxich.calltaxi":
                port2 = 10562;
                break;
            case "com.taxite.calltaxi":
                port2 = 11442;
                break;
            case "com.tainantaxi.calltaxi":
                port2 = 10234;
                supportEmail = "fleet-a@mail.example";
                break;
            case "com.taxipdd.calltaxi":
                port2 = 15622;
                break;
            case "com.taxidws.calltaxi":
                port2 = 9115;
                break;
            case "com.zalvenor.calltaxi":
                port2 = 9132;
                supportEmail = "fleet-e@mail.example";
                break;
            case "com.gotaxiking.calltaxi":
                port2 = 8104;
                supportEmail = "service@mail.example";
                break;
            default:
                break;
        }
    }

    /** Forgets what the last login set (a failed login, or a log-out). */
    public static void clearLoginInfo() {
        passengerId = "";
        fleetInfoList = new ArrayList();
        taxiServiceList = new ArrayList();
        specialNoticeList = new ArrayList();
        carTypeList = new ArrayList();
        mtpInfoList = new ArrayList();
        taxiFeeList = "";
        sipServerGw = "";
        employeeId = "";
        employeeName = "";
        employeeStatus = "";
        companyTaxIdNumber = "";
        pnrCompany = "";
        departmentName = "";
        meNGoCardNo = "";
        meNGoIdent = "";
    }

    /** host:port of the geocoding replacement (Config.txt GeoIPAddress=host:port): the map services' URLs go there. */
    public static String geoHost = "";
    /** The extra fares that a passenger may offer on the map screen, split by |. */
    public static String extraChargeOptions = "50元|100元|150元|200元";
    /** Starts a ClientOrderID; the time follows it. */
    public static String orderIdPrefix = "A";
    /** Whether choosing a car (NewCallTaxiActivity's designation button) opens the map of the nearby cars. */
    public static boolean designationMapEnabled = true;

    /**
     * Points the payment SDK's gateway (TPDUrls: statics open to a subclass) and its device manager
     * at url, the PayApiURL of Config.txt.
     */
    static class PayApiUrls extends TPDUrls {
        static void point(String url) {
            prodApiUrl = sandboxApiUrl = prodRedirectUrl = sandboxRedirectUrl = url;
            SdkConfig.productionUrl = SdkConfig.sandboxUrl = url;
        }
    }

    /** The shuttle services and special notices chosen beforehand (split by ;): the shuttle forms tick those they offer. */
    public static String selectedShuttleService = "";
    public static String selectedSpecialNotice = "";

    public static boolean isMapsActive() {
        MapsActivity ma = MapsActivity.getInstance();
        boolean ret = ma != null;
        return ret;
    }

    public static boolean isSocketConnected() {
        Socket s = NetworkService.socket;
        return s != null && s.isConnected();
    }

    private void migrateOldAddresses(Context context){
        try {
            // load data from old database file
            URI path = URI.create("file:///data/data/" + getPackageName()+ "/files/Location.sqlite");
            File file = new File(path);
            if (file.exists()){
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
                if (!db.isOpen())
                    db = SQLiteDatabase.openOrCreateDatabase(file, null);

                Cursor cs = db.rawQuery("SELECT * FROM AddressConfig", null);
                int count = cs.getCount();
                cs.moveToFirst();

                String addrString = "";
                while (cs.getPosition() != count) {
                    for (int i = 0; i < cs.getColumnCount(); i++) {
                        addrString += BaseActivity.readColumn(cs, cs.getColumnName(i), i);
                        if (i != cs.getColumnCount()-1)
                            addrString += "\t";
                    }

                    addrString += ";";
                    cs.moveToNext();
                }

                cs.close();
                db.close();
                log("MyAddress Data", addrString);
                log("OldMyAddress","size : "+String.valueOf(addrString.split(";").length));

                String addressArray[] = addrString.split(";");
                // save each place to database
                for (String currentAddress : addressArray){
                    if (currentAddress == null || currentAddress.equals(""))
                        continue;

                    Place currentPlace = new Place(currentAddress);
                    String title = currentPlace.getTitle();
                    String address = currentPlace.getAddress();
                    LatLng location = currentPlace.getLocation();
                    String longtitude = String.valueOf(location.longitude);
                    String latitude = String.valueOf(location.latitude);

                    DatabaseUtil.insertAddress(context, title, address, latitude, longtitude, currentPlace.getNote());
                }
                file.delete();
            }
        }catch (Exception exx){}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        final Object lock = new Object();
        handler = new Handler(this.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object extendObj = null;
                synchronized(lock){
                switch(msg.what) {
                    case 0:
                        if (adthd != null) {
                            adthd.stopRunning();
                            adthd = null;
                        }
                        break;
                    case 1:
                        if (adthd!=null) {
                            adthd.stopRunning();
                            adthd = null;
                        }
                        adthd = new NetworkService.AdThread(NetworkService.this);
                        adthd.start();
                        break;

                    case 2:

                        extendObj = msg.obj;
                        int period = 0;
                        if (extendObj != null) {
                            period = ((Integer)extendObj).intValue();
                        }

                        startSocket(period);
                    default:
                }
                }
            }
        };

        try {
            if (wl!=null) {
                wl.release();
                wl=null;
            }
        } catch (Exception e) {
        }

        try{
            wl=((PowerManager)this.getSystemService("power")).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
            wl.acquire();
        }catch (Exception exx){}

        Intent intent = getLaunchIntent(this);
        showRunningNotification(intent);
        MigrationThread migrationThread = new MigrationThread(this);
        migrationThread.start();

        loadConfig();
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroy() {
        if (adthd!=null) {
            adthd.stopRunning();
            adthd=null;
        }

        stopSocketThread();
        this.stopSelf();

        try {
            if (notifyMgr!=null)
                notifyMgr.cancel(notifyId);
        } catch (Exception e) {
        }

        log("NetworkService", "OnDestroy");
        super.onDestroy();
    }

    public void removeDataReceiver(String action) {
        if (this.receivers.containsKey(action)) {
            this.receivers.remove(action);
            log("removeDataReceiveInterface", action);
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    class AdThread extends Thread {
        volatile boolean running = true;
        Context context;

        public AdThread(Context context) {
            this.context = context;
        }

        public void stopRunning() {
            if (running) {
                running = false;
            }
        }

        @Override
        public void run() {
            log("Get", "Start.");
            String packageName = context.getPackageName();
            if (!running) return;
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Socket s = null;
            while(running){
                Location loc=null;
                for (String provider : locationManager.getAllProviders()) {
                    try {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                            Location last = locationManager.getLastKnownLocation(provider);
                            if (last != null) {
                                if (loc == null) {
                                    loc = last;
                                } else {
                                    Date d = new Date(last.getTime());
                                    Date d2 = new Date(loc.getTime());
                                    if (d.getTime()>d2.getTime()) {
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                        String dateStr = sdf.format(d);
                                        log("loc_" + last.getProvider() + ":", dateStr);
                                    }
                                }
                            }
                        }else {
                            Thread.sleep(10000);
                        }
                    } catch (Exception e) {
                    }
                }

                if (loc == null) {
                    loc = new Location("Taipei");
                    loc.setLatitude(startLat);
                    loc.setLongitude(startLng);
                }

                if (running) {
                    boolean isResponseError = false;
                    try {
                        if (s == null) {
                            InetSocketAddress sa = new InetSocketAddress(adHost, adPort);
                            s = new Socket();
                            s.connect(sa, 5000);
                        }
                        String defStr = "%Act=PlayFile^PackageName="+packageName+"^PnrPhone="+phoneNumber+"^Lon="+"^Lat="+"^FileSN="+fileSn+"$";
                        log("Ad Send", defStr);
                        s.getOutputStream().write(defStr.getBytes());
                        String ret = "";
                        ByteBuilder byteBuilder = new ByteBuilder(0);

                        while (true){
                            if (ret.endsWith("$")){
                                isResponseError = handleAdResponse(ret);
                                break;
                            }
                            byte[] buf = new byte[1024];
                            int len = s.getInputStream().read(buf);
                            byteBuilder.append(buf, 0, len);
                            ret = new String(byteBuilder.toByteArray(), "UTF-8").trim();
                        }
                    } catch (IOException e) {
                        s = null;
                    }

                    if (!isResponseError) {
                        try {
                            Thread.sleep(1000 * 30);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            if (s != null) {
                try {
                    s.close();
                } catch (Exception e) {
                }
            }

        }
    }

    class MigrationThread extends Thread {
        Context context;

        public MigrationThread(Context context){
            this.context = context;
        }

        @Override
        public void run(){
            super.run();
            DatabaseUtil.initialize(context,DatabaseUtil.databaseName);
            migrateOldAddresses(context);
            DatabaseUtil.closeDatabase();
        }

    }
}
