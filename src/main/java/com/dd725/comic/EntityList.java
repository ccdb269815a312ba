/*
 * Shows one channel's list of titles, one page at a time, fetched from a server as XML, and opens
 * a tapped title in ShowEntity. Every load (startup, the page buttons, refresh, page jump, sort
 * change) sets targetURL and starts a myThread runnable. That runnable downloads through mainURL,
 * parses the titleinfo and pageinfo elements into shared fields, and posts Message codes to
 * handler. Handler runs on the main thread: it attaches the adapter, updates the page text,
 * rebinds the page buttons, or shows a progress or error dialog. The sort order is saved in
 * default SharedPreferences under "sort_name" and added to every URL as "@order=".
 */
package com.dd725.comic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd725.comic.Interface.ISortable;
import com.dd725.comic.util.ComitList;
import com.dd725.comic.util.Config;
import com.dd725.comic.util.ErrorHelper;
import com.dd725.comic.util.GetHtml;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class EntityList extends Activity implements ISortable {

	/**
	 * These constants are the Message.what codes that myThread posts to handler; THREAD_RUNNING
	 * opens the progress dialog and the other codes close it.
	 */
	private final static int THREAD_STOP = 0;

	private final static int THREAD_RUNNING = 1;

	private final static int UPDATE_List = 2;

	private final static int UPDATE_PAGEINFO = 3;

	private final static int UPDATE_MESSAGE = 4;

	private final static int UPDATE_ERROR = 5;

	private static int currentProcess = THREAD_STOP;

	private ListView lv_title_list;

	private TextView tv_titlelist_pageinfo;

	private Button btn_titlelist_prex;

	private Button btn_titlelist_next;

	String channelName;

	String targetURL;

	String message;

	/**
	 * Every request goes to this endpoint, with targetURL added as-is after "?targeturl=".
	 */
	private String mainURL = Config.localDomain + "comitapp/List.aspx";

	/**
	 * Filled from pageinfo; a value equal to ErrorHelper.DOWNLOAD_DATA_NULL, ignoring case, means
	 * there is no earlier page.
	 */
	private String prexPageUrl;

	private String nextPageUrl;

	/**
	 * Parallel to titleLinks: index j in both arrays is the same title and the same adapter row,
	 * which itemListener relies on.
	 */
	private String[] titlelNames;

	private String[] titleLinks;

	/**
	 * Kept as the raw XML text; totalPageNum stays null until a page has loaded, and the jump menu
	 * checks for that.
	 */
	private String currentPageIndex;

	private String totalPageNum;

	private ArrayAdapter adapter;

	/**
	 * One slot shared by the progress, error, jump and about dialogs; opening a new dialog
	 * overwrites the reference.
	 */
	private Dialog myDialog;

	private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position picks from titleLinks and titlelNames, which were built in the same
			// loop as the adapter's rows.
			Intent intent = new Intent();
			intent.putExtra("targetUrl", titleLinks[position]);
			intent.putExtra("titleName", titlelNames[position]);
			intent.setClass(EntityList.this, ShowEntity.class);
			startActivity(intent);
		}
	};

	/**
	 * Created in a field initializer while the activity is built, so handleMessage runs on the
	 * main thread, where views may be touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_List:
				myDialog.cancel();
				lv_title_list.setAdapter(adapter);
				break;
			case UPDATE_PAGEINFO:
				myDialog.cancel();
				// For example, currentPageIndex "2" and totalPageNum "9" show page 2 of 9.
				tv_titlelist_pageinfo.setText("第 " + currentPageIndex + "/"
						+ totalPageNum + " 页");
				// 上一页
				btn_titlelist_prex.setOnClickListener(new View.OnClickListener() {
					// These listeners are rebuilt on every page-info update and read prexPageUrl
					// or nextPageUrl at click time, so they always follow the most recent load.
					public void onClick(View arg0) {
						if (!prexPageUrl.toLowerCase().equals(
								ErrorHelper.DOWNLOAD_DATA_NULL.toLowerCase())) {
							// Moving to another page replaces targetURL with the URL the server
							// supplied for it.
							targetURL = prexPageUrl;
							Thread myThread1 = new Thread(new myThread()); // 启动线程
							myThread1.start();
						} else {
							message = "已经是第一页了！";
							Toast.makeText(EntityList.this, message,
									Toast.LENGTH_LONG).show();
						}

					}
				});
				// 下一页
				btn_titlelist_next.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						if (!nextPageUrl.toLowerCase().equals(
								ErrorHelper.DOWNLOAD_DATA_NULL.toLowerCase())) {
							targetURL = nextPageUrl;
							Thread myThread1 = new Thread(new myThread()); // 启动线程
							myThread1.start();
						} else {
							message = "已经是最后一页了！";
							Toast.makeText(EntityList.this, message,
									Toast.LENGTH_LONG).show();
						}
					}
				});
				break;
			case UPDATE_ERROR:
				ErrorHelper();
				break;
			case THREAD_RUNNING:
				// Closes any earlier dialog so the progress dialog is the one on screen.
				if (myDialog != null)
					myDialog.cancel();
				myDialog = new Dialog(EntityList.this);
				myDialog.setTitle("亲爱的G友：");
				myDialog.setCancelable(true);

				TextView tv_temp = new TextView(EntityList.this);
				tv_temp.setText("    数据正在下载中，请稍候......    \n");
				myDialog.setContentView(tv_temp);
				myDialog.show();

				break;
			case THREAD_STOP:
				myDialog.cancel();
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comit_title_list);

		lv_title_list = (ListView) findViewById(R.id.lv_title_list);
		tv_titlelist_pageinfo = (TextView) findViewById(R.id.tv_titlelist_pageinfo);
		btn_titlelist_prex = (Button) findViewById(R.id.btn_titlelist_prex);
		btn_titlelist_next = (Button) findViewById(R.id.btn_titlelist_next);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Requires the launching intent to carry extras with targetUrl and channelName; for
		// example, base "X" with the stored order "asc" gives "X@order=asc".
		targetURL = bundle.getString("targetUrl") + "@order=" + getSortType();
		channelName = bundle.getString("channelName");
		setTitle("叮叮漫画在线：" + channelName);
		lv_title_list.setOnItemClickListener(itemListener);

		Thread myThread1 = new Thread(new myThread()); // 启动线程
		myThread1.start();
	}

	/**
	 * Replaces the current dialog with an error message plus Refresh and Cancel buttons; Refresh
	 * runs the same targetURL again, retrying the load that failed.
	 */
	private void ErrorHelper() {
		myDialog.cancel();
		myDialog = new Dialog(EntityList.this);
		myDialog.setTitle("亲爱的G友：");
		myDialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(param);

		TextView tv2 = new TextView(this);
		tv2.setText("    " + ErrorHelper.DOWNLOAD_DATA_ERROR + "    \n");
		layout.addView(tv2);

		LinearLayout layout2 = new LinearLayout(this);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(param2);

		Button btn1 = new Button(this);
		LinearLayout.LayoutParams param21 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btn1.setLayoutParams(param21);
		btn1.setText(" 刷    新  ");
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A retry starts only when there is a URL to reload.
				if (targetURL != null && !targetURL.equals("")) {
					Thread myThread1 = new Thread(new myThread());
					myThread1.start();
				}
				myDialog.cancel();
			}
		});
		layout2.addView(btn1);

		Button btn2 = new Button(this);
		btn2.setLayoutParams(param21);
		btn2.setText(" 取    消 ");
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.cancel();
			}
		});
		layout2.addView(btn2);

		layout.addView(layout2);
		myDialog.setContentView(layout);
		myDialog.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.btn_reflash:
			// Refresh reloads whatever targetURL currently holds, including its page parameter.
			if (targetURL != null && !targetURL.equals("")) {
				Thread myThread1 = new Thread(new myThread()); // 启动线程
				myThread1.start();
			}
			break;
		case R.id.btn_jump:
			// 还没有页码信息时无页可跳
			if (totalPageNum == null)
				break;
			// Builds a numeric input dialog; on confirm the entry is checked against totalPageNum
			// before any load starts.
			myDialog = new Dialog(EntityList.this);
			myDialog.setTitle("输入跳转的页码：");
			myDialog.setCancelable(true);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setPadding(10, 5, 10, 5);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(param);
			TextView tv2 = new TextView(this);
			tv2.setText("页码：");
			layout.addView(tv2);
			final EditText et = new EditText(this);
			et.setLayoutParams(param);
			et.setInputType(InputType.TYPE_CLASS_NUMBER);
			layout.addView(et);

			LinearLayout layout2 = new LinearLayout(this);
			layout2.setOrientation(LinearLayout.HORIZONTAL);
			layout2.setGravity(Gravity.CENTER_HORIZONTAL);

			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(param2);

			Button btn1 = new Button(this);
			LinearLayout.LayoutParams param21 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			btn1.setLayoutParams(param21);
			btn1.setText(" 确　定 ");
			btn1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String pageNum = et.getText().toString();
					// 空的或过长的输入按无效页码处理
					int page;
					try {
						// A number too large for int also throws NumberFormatException, so it
						// becomes 0 and fails the range check below.
						page = Integer.parseInt(pageNum);
					} catch (NumberFormatException e) {
						page = 0;
					}
					// With totalPageNum "12", the input "15" shows the toast and clears the field,
					// while "3" loads page 3.
					if (page < 1
							|| page > Integer
									.parseInt(totalPageNum)) {
						Toast.makeText(
								EntityList.this,
								"页码错误。请输入1至" + totalPageNum + "之间的页码！",
								Toast.LENGTH_LONG).show();
						et.setText("");
					} else {
						// Starts again from the intent's base URL rather than the current
						// targetURL, so page parameters from earlier loads don't pile up.
						Intent intent = getIntent();
						Bundle bundle = intent.getExtras();
						targetURL = bundle.getString("targetUrl") + "@order="
								+ getSortType();
						// The page parameter's name depends on the host: URLs containing either of
						// the two named hosts get "@pageIndex=", all others "@pn="; for example,
						// base "X", order "asc", page 3 gives "X@order=asc@pn=3".
						if (targetURL.indexOf("comic-download.example") == -1
								&& targetURL.indexOf("192.168.0.101") == -1) {
							targetURL += "@pn=" + pageNum;
						} else {
							targetURL += "@pageIndex=" + pageNum;
						}
						Thread myThread2 = new Thread(new myThread());
						myThread2.start();
						myDialog.cancel();
					}
				}
			});
			layout2.addView(btn1);

			Button btn2 = new Button(this);
			btn2.setLayoutParams(param21);
			btn2.setText(" 取    消 ");
			btn2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.cancel();
				}
			});
			layout2.addView(btn2);

			layout.addView(layout2);
			myDialog.setContentView(layout);
			myDialog.show();

			break;
		case R.id.btn_asc:
			// Saving the order first matters because reLoad reads it back from preferences to
			// build the URL.
			setSortType("asc");
			reLoad();
			break;
		case R.id.btn_desc:
			setSortType("desc");
			reLoad();
			break;
		case R.id.btn_about:
			myDialog = new Dialog(EntityList.this);
			myDialog.setTitle("联系");
			myDialog.setCancelable(true);
			TextView tv_temp = new TextView(this);
			// The auto-link mask makes the web address and email in the text tappable.
			tv_temp.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			tv_temp
					.setText("    叮叮漫画在线最新版下载地址：http://www.comic-download.example/index.aspx。感谢您的支持，我们会不断完善软件功能 ，提供更多更精彩的漫画给各位G友！\n\n    同时欢迎您提出宝贵意见，联系邮箱：feedback@mail.example\n");
			myDialog.setContentView(tv_temp);
			myDialog.show();

			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getSortType() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		return sp.getString("sort_name", "asc");
	}

	@Override
	public void setSortType(String sortType) {
		SharedPreferences mPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor mEditor = mPreference.edit();
		mEditor.putString("sort_name", sortType);
		// commit writes at once and returns only when done, so a getSortType call right after sees
		// the new value.
		mEditor.commit();
	}

	/**
	 * Rebuilds targetURL from the intent's base URL and current sort order, with no page
	 * parameter, so the list starts over at the server's default page.
	 */
	void reLoad() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		targetURL = bundle.getString("targetUrl") + "@order=" + getSortType();
		Thread myThread1 = new Thread(new myThread()); // 启动线程
		myThread1.start();
	}

	// 线程类
	class myThread implements Runnable {
		public void run() {
			Message msg;
			try {
				msg = new Message();
				// Posted before any network work, so the progress dialog appears while the
				// download and parse run on this thread.
				msg.what = EntityList.THREAD_RUNNING;
				handler.sendMessage(msg);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// 不展开外部实体
				dbf.setExpandEntityReferences(false);
				// The whole response is parsed as XML, so a non-XML reply throws and ends in the
				// catch below.
				InputStream is = GetHtml.GetInputStream(mainURL + "?targeturl="
						+ targetURL);
				// 创建DocumentBuilder 解析XML
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(is);
				Vector topicVector = new Vector();

				Element root = doc.getDocumentElement();

				// 得到comit list 节点列表
				NodeList titleCollection = root
						.getElementsByTagName("titleinfo");
				Element mycomit;
				Text t;
				NodeList subNodeList;
				Element subElement;
				// Each titleinfo becomes a ComitList; title and link are set only when exactly one
				// matching child exists.
				for (int i = 0; i < titleCollection.getLength(); i++) {
					ComitList cl = new ComitList();
					mycomit = (Element) titleCollection.item(i);

					subNodeList = mycomit.getElementsByTagName("title");
					if (subNodeList.getLength() == 1) {
						subElement = (Element) subNodeList.item(0);
						// The cast assumes the element's first child is a text node; an empty
						// element or other content throws and is reported as a download error.
						t = (Text) subElement.getFirstChild();
						cl.setTitle(t.getNodeValue());
					}
					subNodeList = mycomit.getElementsByTagName("titleurl");
					if (subNodeList.getLength() == 1) {
						subElement = (Element) subNodeList.item(0);
						t = (Text) subElement.getFirstChild();
						cl.setLinkUrl(t.getNodeValue());
					}
					topicVector.add(cl);
				}
				// 得到pageinfo节点列表
				NodeList pageInfoCollection = root
						.getElementsByTagName("pageinfo");
				// 得到pageinfo节点
				Element e_pageinfo = (Element) pageInfoCollection.item(0);
				// A missing pageinfo element makes item(0) null, and the resulting exception is
				// posted as UPDATE_ERROR. The four fields below are set only when their tag
				// exists, so a missing tag keeps the value from the previous load.
				subNodeList = e_pageinfo
						.getElementsByTagName("currentPageIndex");
				if (subNodeList.getLength() == 1) {
					subElement = (Element) subNodeList.item(0);
					t = (Text) subElement.getFirstChild();
					currentPageIndex = t.getNodeValue();
				}
				subNodeList = e_pageinfo.getElementsByTagName("totalPageNum");
				if (subNodeList.getLength() == 1) {
					subElement = (Element) subNodeList.item(0);
					t = (Text) subElement.getFirstChild();
					totalPageNum = t.getNodeValue();
				}
				subNodeList = e_pageinfo.getElementsByTagName("prexPageUrl");
				if (subNodeList.getLength() == 1) {
					subElement = (Element) subNodeList.item(0);
					t = (Text) subElement.getFirstChild();
					prexPageUrl = t.getNodeValue();
				}
				subNodeList = e_pageinfo.getElementsByTagName("nextPageUrl");
				if (subNodeList.getLength() == 1) {
					subElement = (Element) subNodeList.item(0);
					t = (Text) subElement.getFirstChild();
					nextPageUrl = t.getNodeValue();
				}
				// An empty page posts no UPDATE_List, so the previous adapter stays on screen.
				if (topicVector != null && topicVector.size() > 0) {
					titlelNames = new String[topicVector.size()];
					titleLinks = new String[topicVector.size()];
					for (int j = 0; j < topicVector.size(); j++) {
						// 从主题列表中获取主题
						ComitList tempComit = (ComitList) (topicVector.get(j));
						titleLinks[j] = tempComit.getLinkUrl();
						titlelNames[j] = tempComit.getTitle();
					}
					// The adapter is built here on the worker thread but attached only in handler,
					// on the main thread.
					adapter = new ArrayAdapter<String>(EntityList.this,
							android.R.layout.simple_list_item_1, titlelNames);
					adapter
							.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
					msg = new Message();
					msg.what = EntityList.UPDATE_List;
					handler.sendMessage(msg);
				}

				// Page info is posted only when the index, the total and at least one neighbouring
				// URL are known, counting values kept from earlier loads.
				if (currentPageIndex != null
						&& totalPageNum != null
						&& (prexPageUrl != null || nextPageUrl != null)) {
					msg = new Message();
					msg.what = EntityList.UPDATE_PAGEINFO;
					handler.sendMessage(msg);
				}

			} catch (Exception e) {
				// Any failure in the download, parse or casts, including a null from a missing
				// node, ends here and shows the error dialog with a retry.
				msg = new Message();
				msg.what = EntityList.UPDATE_ERROR;
				handler.sendMessage(msg);
			}
		}
	}

}
