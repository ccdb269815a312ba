/*
 * Shows one comic page at a time. onCreate reads the "targetUrl" and "titleName" extras, then a
 * background myThread builds a ComicCache from that URL and fetches the first page into mComit.
 * Every screen change goes through the handler, which runs on the UI thread and opens a waiting
 * dialog, fills in the image, page counter and intro, or shows a retry dialog. The prev/next
 * buttons and the jump menu move mComit within mCache.listAll using mCache.comicPointer and
 * canGetFromArrayList, and next asks the cache for a new page once the list runs out. myDialog is
 * shared, so a case that closes a dialog closes whichever one was stored there last.
 */
package com.dd725.comic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.dd725.comic.Cache.ComicCache;
import com.dd725.comic.util.Comit;
import com.dd725.comic.util.ErrorHelper;

public class ShowEntity extends Activity implements OnClickListener {
	private TextView tv_info, tv_intro;// 消息，介绍
	private ImageView img_info;// 图片资源
	private Button btn_prex, btn_next;
	private Comit mComit;
	private Dialog myDialog;
	private Message msg;
	private ComicCache mCache;
	private String targetURL, titleName;
	private String totalPic = "";// 总页数
	private final static int THREAD_RUNNING = 1;
	private static final int UPDATE_ERROR = 2;
	private static final int UPDATE_FINISH = 3;
	private static final int UPDATE_CANCEL = 4;

	/**
	 * Created while the activity is constructed, so messages sent from myThread are handled on the
	 * UI thread in the order they were sent. That order lets UPDATE_FINISH and UPDATE_CANCEL
	 * cancel the dialog that THREAD_RUNNING has just stored in myDialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case THREAD_RUNNING:
				myDialog= new Dialog(ShowEntity.this);
				myDialog.setTitle("亲爱的G友：");
				myDialog.setCancelable(true);
				TextView tv_temp = new TextView(ShowEntity.this);
				tv_temp.setText("    数据正在下载中，请稍候......    \n");
				myDialog.setContentView(tv_temp);
				myDialog.show();
				
				break;
			case UPDATE_ERROR:
				ErrorHelper();
				break;
			case UPDATE_FINISH:
				// Reads mComit when the message is handled, not when it was sent, so it shows
				// whichever page was assigned last.
				img_info.setImageBitmap(mComit.getBitmap());
				tv_info.setText("第 " + mComit.getCurrentPageIndex() + "/"
						+ mComit.getTotalPageNum() + "页");
				tv_intro.setText(mComit.getIntro());
				myDialog.cancel();
				break;
			case UPDATE_CANCEL:
				myDialog.cancel();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comit_info);
		tv_info = (TextView) this.findViewById(R.id.tv_info);
		tv_intro = (TextView) this.findViewById(R.id.tv_intro);
		img_info = (ImageView) this.findViewById(R.id.img_info);
		btn_prex = (Button) this.findViewById(R.id.btn_prex);
		btn_next = (Button) this.findViewById(R.id.btn_next);
		btn_prex.setOnClickListener(this);
		btn_next.setOnClickListener(this);

		/* 接收主界面传来的地址 */
		Intent intent = this.getIntent();
		// getExtras returns null when the starting Intent carries no extras, so callers must
		// always supply both keys.
		Bundle bundle = intent.getExtras();
		targetURL = bundle.getString("targetUrl");
		titleName = bundle.getString("titleName");
		this.setTitle("叮叮漫画：" + titleName);
		// Loading runs off the UI thread so ComicCache work does not block onCreate, and results
		// reach the views only through handler.
		Thread myThread1 = new Thread(new myThread());// 创建线程
		myThread1.start();// 启动线程

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.show_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.btn_jump:
			// 还没有载入任何页面时无页可跳
			if (mComit == null)
				break;
			myDialog = new Dialog(ShowEntity.this);
			myDialog.setTitle("输入跳转的页码：");
			myDialog.setCancelable(true);
			LinearLayout layout = new LinearLayout(this);

			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setPadding(10, 5, 10, 5);
			LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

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

			LayoutParams param2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(param2);
			Button btn1 = new Button(this);

			LayoutParams param21 = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			btn1.setLayoutParams(param21);
			btn1.setText(" 确　定 ");

			btn1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String pageNum = et.getText().toString();
					// 空白或过长的输入按无效页码处理
					if (!pageNum.matches("\\d{1,9}"))
						pageNum = "0";
					// The regex caps input at nine digits, so parseInt stays inside int range
					// (999999999 at most). Example: with 10 cached pages, "12" fails the upper
					// bound and "0007" passes as 7. Only pages already in listAll can be chosen.
					if (Integer.parseInt(pageNum) < 1
							|| Integer.parseInt(pageNum) > mCache.listAll.size()) {
						Toast.makeText(
								ShowEntity.this,
								"页码错误。请输入1至" + mCache.listAll.size()
										+ "之间的页码！", Toast.LENGTH_LONG).show();
						et.setText("");
					} else {

						if (Integer.parseInt(pageNum) <= mCache.listAll.size()) {
							// Entering 3 loads listAll.get(2) and sets comicPointer to 2, so a
							// later next press continues from the list at index 3.
							mCache.canGetFromArrayList = true;
							mComit = mCache.listAll.get(Integer
									.parseInt(pageNum) - 1);
							mCache.comicPointer = Integer.parseInt(pageNum) - 1;
							if (mComit != null) {
								totalPic = mComit.getTotalPageNum();
								msg = new Message();
								msg.what = UPDATE_FINISH;
								handler.sendMessage(msg);
							}
							mCache.clearCacheComic(mComit);
						} else {
							Intent intent = ShowEntity.this.getIntent();
							Bundle bundle = intent.getExtras();
							targetURL = bundle.getString("targetUrl")+"@contentIndex="+pageNum;
							Thread myThread1 = new Thread(new myThread());// 创建线程
							myThread1.start();// 启动线程
						}
						// The dialog closes only on a valid page, so after bad input it stays open
						// with the field cleared for another try.
						myDialog.cancel();
					}
				}
			});

			layout2.addView(btn1);

			Button btn2 = new Button(this);
			btn2.setLayoutParams(param21);
			btn2.setText(" 取    消 ");

			btn2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					myDialog.cancel();
				}
			});

			layout2.addView(btn2);

			layout.addView(layout2);

			myDialog.setContentView(layout);
			myDialog.show();
			break;
		case R.id.btn_about:
			myDialog= new Dialog(ShowEntity.this);
			myDialog.setTitle("联系" );
			myDialog.setCancelable(true);
			TextView tv_temp = new TextView(this);
			tv_temp.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
			tv_temp.setText("    叮叮漫画在线最新版下载地址：http://www.comic.example/comit/index.aspx。感谢您的支持，我们会不断完善软件功能 ，提供更多更精彩的漫画给各位G友！\n\n    同时欢迎您提出宝贵意见，联系邮箱：support@comic.example\n");
			myDialog.setContentView(tv_temp);
			myDialog.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		// 载入线程还没有给出第一页（或载入失败）时不翻页
		if (mComit == null)
			return;
		// Both buttons queue THREAD_RUNNING before the result message. Both are handled after
		// onClick returns, so the waiting dialog is opened and then cancelled right away.
		if (v.getId() == R.id.btn_prex) {
			// 触发btn_prex就装载上一页的数据
			msg = new Message();
			msg.what = THREAD_RUNNING;
			handler.sendMessage(msg);
			// getCurrentPageIndex is 1-based while listAll is 0-based, so the previous page sits
			// at index minus 2. Example: page "3" loads listAll.get(1). Page "1" gives -1 and ends
			// in UPDATE_CANCEL plus a toast.
			if (Integer.parseInt(mComit.getCurrentPageIndex()) - 2 >= 0) {
				mCache.comicPointer = Integer.parseInt(mComit
						.getCurrentPageIndex()) - 2;
				mCache.canGetFromArrayList = true;
				mComit = mCache.listAll.get(Integer.parseInt(mComit
						.getCurrentPageIndex()) - 2);
				msg = new Message();
				msg.what = UPDATE_FINISH;
				handler.sendMessage(msg);
			} else {
				msg = new Message();
				msg.what = UPDATE_CANCEL;
				handler.sendMessage(msg);
				Toast.makeText(this, "已经是第一页！", Toast.LENGTH_LONG).show();
			}
		}
		if (v.getId() == R.id.btn_next) {
			// 触发btn_next：缓存列表中还有下一页就直接读取，否则从ComicCache获取
			msg = new Message();
			msg.what = THREAD_RUNNING;
			handler.sendMessage(msg);
			// Example: with comicPointer 4 and 5 cached pages, 5 < 5 is false, so the page comes
			// from mCache.getComit() and list reads are turned off.
			if (mCache.canGetFromArrayList
					&& mCache.comicPointer + 1 < mCache.listAll.size()) {
				mComit = mCache.listAll.get(mCache.comicPointer + 1);
				mCache.comicPointer++;
				mCache.clearCacheComic(mComit);
			} else {
				mCache.canGetFromArrayList = false;
				mComit = mCache.getComit();
			}
			if (mComit != null) {
				msg = new Message();
				msg.what = UPDATE_FINISH;
				handler.sendMessage(msg);
			} else {
				msg = new Message();
				msg.what = UPDATE_CANCEL;
				handler.sendMessage(msg);
				String message = "";
				// Points mComit back at the last cached entry, the page still shown, so the
				// previous button still has a current page to count from.
				mComit = mCache.listAll.get(mCache.listAll.size() - 1);
				// When the cache returns no page, downloadAllComic chooses the toast: the "last
				// page" text when it returns true, otherwise the "still buffering" text.
				if (mCache.downloadAllComic()) {
					message = "已经是最后一页！";
				} else
					message = "正在缓冲中，请稍候……";
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Each run builds a new ComicCache from the current targetURL, replacing mCache and mComit. It
	 * runs from onCreate and from the retry button in ErrorHelper.
	 */
	class myThread implements Runnable {

		@Override
		public void run() {
			Message msg;
			try {
				// 正在缓冲
				msg = new Message();
				msg.what = THREAD_RUNNING;
				handler.sendMessage(msg);
				// 加载漫画缓存
				mCache = new ComicCache(targetURL);
				mComit = mCache.getComit();
				// When no page comes back, no UPDATE_FINISH is sent, so the waiting dialog stays
				// up until the user dismisses it.
				if (mComit != null) {
					totalPic = mComit.getTotalPageNum();
					msg = new Message();
					msg.what = UPDATE_FINISH;
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				// 下载出错
				msg = new Message();
				msg.what = UPDATE_ERROR;
				handler.sendMessage(msg);
			}
		}

	}

	/**
	 * Runs on the UI thread from UPDATE_ERROR. It first cancels the waiting dialog that myThread's
	 * THREAD_RUNNING message stored in myDialog, then replaces it with the error text and Refresh
	 * and Cancel buttons.
	 */
	private void ErrorHelper() {
		myDialog.cancel();
		myDialog = new Dialog(ShowEntity.this);
		myDialog.setTitle("亲爱的G友：");
		myDialog.setCancelable(true);

		LinearLayout layout = new LinearLayout(this);

		layout.setOrientation(LinearLayout.VERTICAL);

		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(param);
		TextView tv2 = new TextView(this);
		tv2.setText("    " + ErrorHelper.DOWNLOAD_DATA_ERROR + "    \n");

		layout.addView(tv2);
		LinearLayout layout2 = new LinearLayout(this);

		layout2.setOrientation(LinearLayout.HORIZONTAL);
		layout2.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutParams param2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		layout.setLayoutParams(param2);
		Button btn1 = new Button(this);

		LayoutParams param21 = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		btn1.setLayoutParams(param21);
		btn1.setText(" 刷    新  ");

		btn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh starts a new myThread with the same targetURL, which rebuilds the cache
				// from scratch and shows its own waiting dialog.
				Thread myThread1 = new Thread(new myThread());
				myThread1.start();
				myDialog.cancel();
			}
		});

		layout2.addView(btn1);

		Button btn2 = new Button(this);
		btn2.setLayoutParams(param21);
		btn2.setText(" 取    消 ");

		btn2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.cancel();
			}
		});

		layout2.addView(btn2);

		layout.addView(layout2);

		myDialog.setContentView(layout);
		myDialog.show();
	}
}
