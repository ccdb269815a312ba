/*
 * Shows comic categories fetched from a server as a two-level expandable list, and opens
 * EntityList for a tapped entry. Worker threads (categoryThread, VersionThread) download and parse
 * XML, then post numbered messages to handler. The handler runs on the UI thread and makes every
 * dialog and adapter change. Each load posts Thread_Loading first and then Thread_Update or
 * Thread_Error, so the loading dialog exists by the time those cases cancel it. The three list
 * fields are index-aligned: group i's child names and links sit at position i of subNameChildren
 * and subLinkChildren.
 */
package com.dd725.comic;

import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dd725.comic.util.AppInfo;
import com.dd725.comic.util.Config;
import com.dd725.comic.util.ErrorHelper;
import com.dd725.comic.util.GetHtml;
import com.dd725.comic.util.Split;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class CategoryList extends ExpandableListActivity {

    /**
     * Replaced by a new adapter on every Thread_Update; never updated in place.
     */
    private ExpandableListAdapter mAdapter;

    /**
     * Group titles, one String per group; null until the first Thread_Update, which is also when
     * the adapter is first set.
     */
    protected ArrayList groups;
    /**
     * One ArrayList of child display names per group; the adapter takes child counts and labels
     * from here.
     */
    protected ArrayList subNameChildren;
    /**
     * One ArrayList of target URLs per group, matching subNameChildren position by position; read
     * only when a child is clicked.
     */
    protected ArrayList subLinkChildren;

    /**
     * Codes carried in msg.what from the worker threads to handler; the values only need to differ
     * from each other.
     */
    private final int Thread_Update = 1;
    private final int Thread_Error = 2;
    private final int Thread_Loading = 3;
    private final int Thread_Message = 4;
    private final int Thread_Version = 5;

    /**
     * categoryThread appends the app's versionCode and versionName as a query string before
     * requesting this address.
     */
    private String categoryUrl = Config.localDomain + "comit/ComitCategoryList2.aspx";
    private String versionUrl = Config.localDomain + "Comit/ComitVersion.aspx";
    /**
     * Written by VersionThread before it posts Thread_Version and read by the handler; the message
     * queue orders the write before the read.
     */
    private String versionDesc = "";

    /**
     * One reference shared by every popup; each new popup overwrites it, so a later cancel()
     * closes only the most recently assigned dialog.
     */
    private Dialog dialog;

    /**
     * Created as a field while the activity is constructed on the main thread, so it is bound to
     * the main looper and handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

            // The lists filled by categoryThread are put in place and a new adapter is built over
            // them. The dialog cancelled here is the loading dialog from Thread_Loading. That
            // message was queued earlier by the same thread, so it has already been handled.
            case Thread_Update:
                ArrayList[] lists = (ArrayList[]) msg.obj;
                groups = lists[0];
                subNameChildren = lists[1];
                subLinkChildren = lists[2];
                mAdapter = new MyExpandableListAdapter();
                setListAdapter(mAdapter);
                dialog.cancel();
                break;

            // Used for failures from either worker thread; ErrorHelper swaps the loading dialog
            // for a retry dialog.
            case Thread_Error:
                ErrorHelper();
                break;

            // Built here rather than in the worker, since a Dialog has to be created on the UI
            // thread; this is the dialog that the later cases cancel.
            case Thread_Loading:
                dialog = new Dialog(CategoryList.this);
                dialog.setTitle("亲爱的G友：");
                dialog.setCancelable(true);
                TextView tv = new TextView(CategoryList.this);
                tv.setText("    数据正在下载中，请稍候......    \n");
                dialog.setContentView(tv);
                dialog.show();
                break;

            case Thread_Version:
                // Closes the loading dialog that VersionThread posted before it started its
                // download.
                dialog.cancel();

                dialog = new Dialog(CategoryList.this);
                dialog.setTitle("版本信息");
                dialog.setCancelable(true);
                TextView tv_temp1 = new TextView(CategoryList.this);
                AppInfo mInfo = getAppInfo();
                tv_temp1.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
                StringBuffer sb = new StringBuffer();
                sb.append("    ");
                sb.append("当前软件版本信息：" + mInfo.versionName + "\n\n");
                // The server text carries literal backslash-t and backslash-n pairs; they become
                // four spaces and a real newline, so "a\nb" as received shows as two lines.
                sb.append("    "
                        + versionDesc.replace("\\t", "    ").replace("\\n", "\n") + "\n");
                tv_temp1.setText(sb.toString());
                dialog.setContentView(tv_temp1);
                dialog.show();
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no active network, an error dialog is shown and nothing is downloaded; the list
        // stays empty until a refresh from the menu succeeds.
        boolean connection = CheckNetConnection();
        if (connection == false) {
            dialog = new Dialog(CategoryList.this);
            dialog.setTitle("亲爱的G友：");
            dialog.setCancelable(true);

            LinearLayout layout = new LinearLayout(CategoryList.this);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setPadding(5, 5, 5, 5);

            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            ImageView iv = new ImageView(CategoryList.this);
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            iv.setImageResource(R.drawable.error);
            layout.addView(iv);

            TextView tv = new TextView(CategoryList.this);
            tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            tv.setText(ErrorHelper.DOWNLOAD_NET_ERROR);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setPadding(5, 0, 0, 0);
            layout.addView(tv);

            dialog.setContentView(layout);
            dialog.show();
        } else {
            // The download runs off the UI thread; its results come back only through handler.
            Thread thread = new Thread(new categoryThread());
            thread.start();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        Intent intent = new Intent();

        // Both child lists are indexed with the same positions, so they must have the same shape;
        // a shorter link list throws IndexOutOfBoundsException here.
        intent.putExtra("targetUrl", ((ArrayList) subLinkChildren.get(groupPosition)).get(childPosition).toString());
        intent.putExtra("channelName", ((ArrayList) subNameChildren.get(groupPosition)).get(childPosition).toString());
        intent.setClass(CategoryList.this, EntityList.class);
        startActivity(intent);

        return super.onChildClick(parent, v, groupPosition, childPosition, id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items from R.menu.main_menu are dispatched by id in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        // Refresh repeats the network check from onCreate, then either shows the same error dialog
        // or starts a fresh load.
        case R.id.btn_reflash:

            boolean connection = CheckNetConnection();
            if (connection == false) {
                dialog = new Dialog(CategoryList.this);
                dialog.setTitle("亲爱的G友：");
                dialog.setCancelable(true);

                LinearLayout layout = new LinearLayout(CategoryList.this);
                layout.setOrientation(LinearLayout.HORIZONTAL);
                layout.setPadding(5, 5, 5, 5);

                layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                ImageView iv = new ImageView(CategoryList.this);

                iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                iv.setImageResource(R.drawable.error);
                layout.addView(iv);

                TextView tv = new TextView(CategoryList.this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                tv.setText(ErrorHelper.DOWNLOAD_NET_ERROR);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setPadding(5, 0, 0, 0);
                layout.addView(tv);

                dialog.setContentView(layout);
                dialog.show();

            } else {
                // Each press starts a new thread; the list is replaced when that thread's
                // Thread_Update is handled.
                Thread thread = new Thread(new categoryThread());
                thread.start();
            }
            break;
        

        case R.id.btn_about:
            dialog = new Dialog(CategoryList.this);
            dialog.setTitle("联系");
            dialog.setCancelable(true);
            TextView tv_temp = new TextView(CategoryList.this);
            // Autolinking makes the web address and mail address in the text tappable.
            tv_temp.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
            tv_temp.setText("    叮叮漫画在线最新版下载地址：http://www.comic-download.example/comit/index.aspx。感谢您的支持，我们会不断完善软件功能 ，提供更多更精彩的漫画给各位G友！\n\n    同时欢迎您提出宝贵意见，联系邮箱：feedback@mail.example\n");

            dialog.setContentView(tv_temp);
            dialog.show();
            break;


        case R.id.btn_version:
            // The installed version is sent to the server, which answers with the text shown by
            // the Thread_Version case.
            AppInfo mInfo = getAppInfo();
            VersionThread mVersionThread = new VersionThread(mInfo.versionCode, mInfo.versionName);
            mVersionThread.start();
            break;

        case R.id.btn_exit:
            finish();
            break;
        }
        // Every case, including exit, still returns the base class result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true only when an active network exists and reports itself available; it does not
     * test whether the server can be reached.
     */
    public boolean CheckNetConnection() {
        boolean result = false;
        ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cwjManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            result = true;
        }
        return result;
    }

    /**
     * Runs only from handler on the UI thread. It cancels the loading dialog before showing a
     * retry dialog, and retry reloads categories even when the failure came from VersionThread.
     */
    private void ErrorHelper() {
        dialog.cancel();

        dialog = new Dialog(CategoryList.this);
        dialog.setTitle("亲爱的G友：");
        dialog.setCancelable(true);
        LinearLayout layout = new LinearLayout(CategoryList.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);
        TextView tv2 = new TextView(CategoryList.this);
        tv2.setText("    " + ErrorHelper.DOWNLOAD_DATA_ERROR + "    " + "\n");
        layout.addView(tv2);
        LinearLayout layout2 = new LinearLayout(CategoryList.this);
        layout2.setOrientation(LinearLayout.HORIZONTAL);
        layout2.setGravity(Gravity.CENTER_HORIZONTAL);

        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(param);

        Button btn1 = new Button(CategoryList.this);
        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btn1.setLayoutParams(param1);
        btn1.setText(" 刷    新  ");
        // onClick runs on the UI thread, so the new thread's Thread_Loading cannot be handled
        // before onClick returns; the cancel() below therefore still closes this error dialog.
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Thread thread = new Thread(new categoryThread());
                thread.start();
                dialog.cancel();
            }
        });
        layout2.addView(btn1);

        Button btn2 = new Button(CategoryList.this);
        btn2.setLayoutParams(param1);
        btn2.setText(" 取    消 ");
        btn2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        layout2.addView(btn2);
        layout.addView(layout2);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Fills AppInfo from PackageManager for this app's own package, with no extra flags. If the
     * package is not found, the object is returned with its fields as AppInfo's constructor left
     * them.
     */
    private AppInfo getAppInfo() {
        AppInfo mInfo = new AppInfo();
        PackageManager mPackageManager = this.getPackageManager();
        try {
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(this.getPackageName(), 0);
            mInfo.versionCode = mPackageInfo.versionCode;
            mInfo.versionName = mPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mInfo;
    }

    /**
     * Asks the server about the current version. The version values are captured on the UI thread
     * when it is constructed and used later on the worker thread.
     */
    class VersionThread extends Thread {
        private int versionCode;
        private String versionName;

        public VersionThread(int vCode, String vName) {
            this.versionCode = vCode;
            this.versionName = vName;
        }

        public void run() {
            super.run();
            Message msg;
            try {
                msg = new Message();
                msg.what = Thread_Loading;
                handler.sendMessage(msg);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // For example, versionCode 3 and versionName "1.2" give
                // "?versionCode=3&versionName=1.2".
                String appInfo = "?versionCode=" + versionCode + "&versionName=" + versionName;
                InputStream is = GetHtml.GetInputStream(versionUrl + appInfo);
                Document dc = db.parse(is);
                Element root = dc.getDocumentElement();
                NodeList subNodeList = root.getElementsByTagName("version");
                // Takes the first "version" element anywhere under the root. A missing element, or
                // one with no text, throws here or on the next lines, and the catch below turns
                // that into Thread_Error.
                Element subElement = (Element) subNodeList.item(0);
                Text t = (Text) subElement.getFirstChild();
                versionDesc = t.getNodeValue();

                msg = new Message();
                msg.what = Thread_Version;
                handler.sendMessage(msg);
            } catch (Exception e) {
                msg = new Message();
                msg.what = Thread_Error;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Downloads the category XML and rebuilds groups, subNameChildren and subLinkChildren. It
     * sends Thread_Loading, then Thread_Update or Thread_Error.
     */
    class categoryThread extends Thread {
        /**
         * Runs on a worker thread; reads the same version values through getAppInfo as
         * VersionThread does.
         */
        public void run() {
            Message msg;
            // The thread fills lists of its own, starting from the ones shown, and the handler puts
            // them in place on the UI thread, so the adapter shown meanwhile reads whole lists.
            ArrayList groups = CategoryList.this.groups, subNameChildren = CategoryList.this.subNameChildren,
                    subLinkChildren = CategoryList.this.subLinkChildren, tempList;
            try {

                msg = new Message();
                msg.what = Thread_Loading;
                handler.sendMessage(msg);

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                AppInfo mInfo = getAppInfo();
                String appInfo = "?versionCode=" + mInfo.versionCode + "&versionName=" + mInfo.versionName;
                InputStream is = GetHtml.GetInputStream(categoryUrl + appInfo);
                Document dc = db.parse(is);
                Element root = dc.getDocumentElement();

                // Groups are separated by ',' and the entries within a group by '|'
                NodeList categoryInfoCollection = root.getElementsByTagName("categoryInfo");
                // Walks categoryInfo elements in document order; a later element with the same tag
                // builds a new list that replaces the one from an earlier element.
                for (int i = 0; i < categoryInfoCollection.getLength(); i++) {
                    Element categoryInfo = (Element) categoryInfoCollection.item(i);
                    NodeList subNodeList = categoryInfo.getElementsByTagName("categoryName");
                    // Acts only when exactly one matching descendant exists; zero or several leave
                    // groups as it was, which is the shown list or one from an earlier element.
                    if (subNodeList.getLength() == 1) {
                        groups = new ArrayList();
                        Element subElement = (Element) subNodeList.item(0);
                        // An element with no child node makes t null, so getNodeValue throws and
                        // the load ends in Thread_Error.
                        Text t = (Text) subElement.getFirstChild();
                        String temp = t.getNodeValue();

                        String[] mysplit = Split.Split(temp, ",");

                        for (int n = 0; n < mysplit.length; n++) {
                            groups.add(mysplit[n]);
                        }
                    }

                    subNodeList = categoryInfo.getElementsByTagName("entityName");
                    if (subNodeList.getLength() == 1) {

                        Element subElement = (Element) subNodeList.item(0);
                        Text t = (Text) subElement.getFirstChild();
                        String temp = t.getNodeValue();

                        // With the separators above, "a1|a2,b1" yields [[a1, a2], [b1]], the child
                        // names of two groups.
                        String[] mysplit = Split.Split(temp, ",");

                        subNameChildren = new ArrayList();

                        for (int n = 0; n < mysplit.length; n++) {
                            String[] submysplit = Split.Split(mysplit[n], "|");

                            tempList = new ArrayList();
                            for (int m = 0; m < submysplit.length; m++) {
                                tempList.add(submysplit[m]);
                            }

                            subNameChildren.add(tempList);
                        }
                    }

                    subNodeList = categoryInfo.getElementsByTagName("entityLink");
                    if (subNodeList.getLength() == 1) {
                        Element subElement = (Element) subNodeList.item(0);
                        Text t = (Text) subElement.getFirstChild();
                        String temp = t.getNodeValue();

                        String[] mysplit = Split.Split(temp, ",");

                        // Built in the same shape as subNameChildren so that onChildClick finds
                        // each link at its name's position.
                        subLinkChildren = new ArrayList();
                        for (int n = 0; n < mysplit.length; n++) {
                            String[] submysplit = Split.Split(mysplit[n], "|");

                            tempList = new ArrayList();
                            for (int m = 0; m < submysplit.length; m++) {
                                tempList.add(submysplit[m]);
                            }
                            subLinkChildren.add(tempList);
                        }
                    }
                }
                    msg = new Message();
                    msg.what = Thread_Update;
                    // The handler's Thread_Update case unpacks these lists in this order.
                    msg.obj = new ArrayList[] { groups, subNameChildren, subLinkChildren };
                    handler.sendMessage(msg);
            } catch (Exception e) {
                msg = new Message();
                msg.what = Thread_Error;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Reads the activity's list fields directly on each call, so it always reflects the lists most
     * recently put in place by Thread_Update.
     */
    class MyExpandableListAdapter extends BaseExpandableListAdapter {

        public Object getChild(int groupPosition, int childPosition) {
            // Children are labelled from subNameChildren only; links are never displayed.
            return ((ArrayList) subNameChildren.get(groupPosition)).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, which hasStableIds reports as stable.
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return ((ArrayList) subNameChildren.get(groupPosition)).size();
        }

        public TextView getGenericView() {
            // Group rows are 64 pixels tall, with white 16sp text indented 36 pixels.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 64);
            TextView textView = new TextView(CategoryList.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(36, 0, 0, 0);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(16);
            return textView;
        }

        public TextView getSubView() {
            // Child rows are 50 pixels tall, use the default text colour and size, and have the
            // same 36-pixel indent.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 50);
            TextView textView = new TextView(CategoryList.this);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding(36, 0, 0, 0);
            return textView;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {
            // Builds a new TextView on every call instead of reusing convertView.
            TextView textView = getSubView();
            textView.setText(getChild(groupPosition, childPosition).toString());
            return textView;
        }

        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            // The group count comes from groups, so every group index must also exist in
            // subNameChildren, or getChildrenCount throws.
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            TextView textView = getGenericView();
            textView.setText(getGroup(groupPosition).toString());
            return textView;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so onChildClick fires for every entry.
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }
    }
}
