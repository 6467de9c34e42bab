package com.bribetor.androidnma.activitypl.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.mine.MineNewsActivity;
import com.bribetor.androidnma.activitypl.mine.MineNewsPicViewActivity;
import com.bribetor.androidnma.activitypl.mine.PublishActivity;
import com.bribetor.androidnma.adapter.ImageGridAdapter;
import com.bribetor.androidnma.client.MineClient;
import com.bribetor.androidnma.domain.Contact;
import com.bribetor.androidnma.domain.MineNewsCommentListInfo;
import com.bribetor.components.multiPic.ui.PhotoWallActivity;
import com.bribetor.components.photoview.PhotoView;
import com.bribetor.util.Cache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class NewsTest extends OfficeTest {

	/**
	 * The feed under test, set by openFeed and read by rows, row, popup, openPublish and submit,
	 * so openFeed must run before any of them.
	 */
	private MineNewsActivity feed;

	/** No one chosen yet (Cache is static and outlives a test). */
	@Before
	@After
	public void freshCache() {
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Posts text to the unit through the app's client as the logged-in user. */
	private static void post(String text) throws Exception {
		// The test fails unless the post is stored with success 0; the scope text 本单位 is what the
		// feed rows later show.
		assertEquals(0, new MineClient().submitNews(text, "", "本单位", "0", "").getSuccess());
	}

	/** Opens the feed as MineActivity does (a plain intent) and lets its first page load. */
	private void openFeed() {
		feed = Robolectric.buildActivity(MineNewsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MineNewsActivity.class)).setup().get();
		// Waits until either a toast, such as the empty-feed message, or at least one row appears,
		// because the first page loads asynchronously.
		waitFor(() -> ShadowToast.getLatestToast() != null || rows() > 0);
	}

	private int rows() {
		// The adapter count includes two entries besides the posts, so 2 is subtracted; a feed of
		// ten posts has a count of 12.
		return ((ListView) feed.findViewById(android.R.id.list)).getAdapter().getCount() - 2;
	}

	/** The shown feed row that displays the text. */
	private View row(String text) {
		ListView lv = (ListView) feed.findViewById(android.R.id.list);
		// A one-element array carries the match out of the lambda, because a lambda cannot assign
		// a local variable.
		View[] found = new View[1];
		// Only children currently laid out are searched, so a post out of view is found only after
		// the list is scrolled to it, as the paging test does with setSelection.
		waitFor(() -> {
			for (int i = 0; i < lv.getChildCount(); i++) {
				if (shows(lv.getChildAt(i), text)) {
					found[0] = lv.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Opens the row's popup (赞 / 评论 / 删除) and clicks one of its parts. */
	private void popup(String text, int part) {
		// The icon on the row opens the popup, and the part is then clicked in the latest popup
		// window.
		row(text).findViewById(R.id.mine_news_publish_icon_iv).performClick();
		popupClick(part);
	}

	/** The first view of the type under root. */
	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first search: the root is checked first, then its children in order, so the first
		// match in that order is returned, or null when there is none.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The loop condition also guards the cast, so a leaf view ends the loop at once.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** A picture file on the SD card. */
	private static String picture(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		// The content is the bytes of the name, not real image data; the tests use only the
		// returned absolute path.
		Files.write(f.toPath(), name.getBytes());
		return f.getAbsolutePath();
	}

	/** The pictures MediaStore lists (Robolectric has no media provider of its own). */
	private static void devicePictures(String... paths) {
		// The cursor has only the DATA column, with one row per path in the given order.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		for (String p : paths) {
			cursor.addRow(new Object[] { p });
		}
		// The provider is registered under the MediaStore authority and answers every query with
		// the same cursor, whatever the uri, projection or selection; the other operations do
		// nothing.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** Clicks a part of the popup shown last. */
	private static void popupClick(int part) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(part).performClick();
	}

	/** Opens the publish screen from the feed's top button. */
	private ShadowActivity.IntentForResult openPublish() {
		feed.findViewById(R.id.common_top_panel_right_btn).performClick();
		// Takes the queued for-result request, which submit later hands back to the feed.
		return shadowOf(feed).getNextStartedActivityForResult();
	}

	/** Presses 发布 and hands the published result back to the feed, which loads again. */
	private void submit(PublishActivity publish, ShadowActivity.IntentForResult start) {
		publish.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(publish::isFinishing);
		// A publish the screen refuses never finishes, so the wait above fails before this check
		// is reached.
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		// The feed receives RESULT_OK through its original request intent, with a null data
		// intent.
		shadowOf(feed).receiveResult(start.intent, Activity.RESULT_OK, null);
	}

	@Test
	public void publishesTextAndThreePicturesToMyUnitAndSeesItInTheFeed() throws Exception {
		login("admin", "Admin@2024");
		openFeed();
		// With no posts yet, the feed shows its empty message as a toast.
		assertEquals("暂无动态！", toast());
		String[] pics = { picture("a.jpg"), picture("b.jpg"), picture("c.jpg") };
		// Storage is marked mounted and the MediaStore faked before the publish screen is opened.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		devicePictures(pics);
		ShadowActivity.IntentForResult start = openPublish();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, start.intent).setup().get();
		((EditText) publish.findViewById(R.id.content_et)).setText("周末团建照片");

		// the add cell offers the camera and the album: a photo taken, then the wall takes two more of the
		// device's pictures, not a third
		GridView chosen = (GridView) publish.findViewById(R.id.image_gv);
		// The grid starts with only the add cell at index 0, and each added picture pushes it one
		// place right: after one photo it is at index 1, after three pictures at index 3.
		chosen.performItemClick(chosen.getChildAt(0), 0, 0);
		popupClick(R.id.item_popupwindows_camera);
		ShadowActivity.IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Bitmap shot = Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565);
		// The camera result carries an 8x8 bitmap in the "data" extra.
		shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		waitFor(() -> chosen.getChildCount() == 2);
		chosen.performItemClick(chosen.getChildAt(1), 1, 1);
		popupClick(R.id.item_popupwindows_Photo);
		ShadowActivity.IntentForResult album = shadowOf(publish).getNextStartedActivityForResult();
		PhotoWallActivity wall = Robolectric.buildActivity(PhotoWallActivity.class, album.intent).setup().get();
		GridView grid = (GridView) wall.findViewById(R.id.photo_wall_grid);
		// The wall lists the three faked device pictures; with the photo already taken, clicking
		// the third is refused with the limit toast, so only two are chosen.
		waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i);
		}
		assertEquals("最多只能选三张图片!", toast());
		wall.findViewById(R.id.common_top_panel_right_btn).performClick();
		// The wall's result is replayed to the publish screen, which then holds three pictures
		// plus the add cell, four children in all.
		shadowOf(publish).receiveResult(album.intent, shadowOf(wall).getResultCode(), shadowOf(wall).getResultIntent());
		waitFor(() -> chosen.getChildCount() == 4);
		// Clicking the add cell with three pictures chosen is refused with the same toast.
		chosen.performItemClick(chosen.getChildAt(3), 3, 3);
		assertEquals("最多只能选三张图片!", toast());
		// a chosen picture opens in the viewer
		chosen.performItemClick(chosen.getChildAt(2), 2, 2);
		Intent view = shadowOf(publish).getNextStartedActivity();
		List<String> paths = view.getStringArrayListExtra("PIC_RES");
		// The photo comes first as a saved file, followed by the first two device pictures in
		// order.
		assertEquals(Arrays.asList(pics).subList(0, 2), paths.subList(1, 3));
		assertTrue(new File(paths.get(0)).exists());
		assertEquals(2, view.getIntExtra("position", 0));

		submit(publish, start);
		View row = row("周末团建照片");
		assertTrue(shows(row, "王建国") && shows(row, "本单位"));
		// The row shows three pictures; the server keeps three file rows, the last linked to the
		// news through OBJECT_TEMP_ID.
		waitFor(() -> ((GridView) row.findViewById(R.id.mine_news_pic_ll)).getChildCount() == 3);
		Map<String, Object> news = server.records("news").get(0);
		assertEquals("0", news.get("SCOPE_TYPE"));
		List<Map<String, Object>> files = server.records("file");
		assertEquals(3, files.size());
		assertEquals(news.get("OBJECT_TEMP_ID"), files.get(2).get("OBJECT_ID"));
	}

	@Test
	public void aDeletedPhotoIsNotPublished() throws Exception {
		login("admin", "Admin@2024");
		openFeed();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity.IntentForResult start = openPublish();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, start.intent).setup().get();
		// camera() and photoWall() are called directly on the screen instead of through the add
		// cell's popup.
		publish.camera();
		ShadowActivity.IntentForResult camera = shadowOf(publish).getNextStartedActivityForResult();
		shadowOf(publish).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)));
		GridView chosen = (GridView) publish.findViewById(R.id.image_gv);
		waitFor(() -> chosen.getChildCount() == 2);
		// A long click shows the delete mark on the photo's cell; clicking the mark removes the
		// photo, leaving only the add cell.
		chosen.getOnItemLongClickListener().onItemLongClick(chosen, chosen.getChildAt(0), 0, 0);
		waitFor(() -> chosen.getChildAt(0).findViewById(R.id.item_detele_image).getVisibility() == View.VISIBLE);
		chosen.getChildAt(0).findViewById(R.id.item_detele_image).performClick();
		waitFor(() -> chosen.getChildCount() == 1);
		// then a picture from the album
		publish.photoWall();
		ShadowActivity.IntentForResult album = shadowOf(publish).getNextStartedActivityForResult();
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(picture("p1.jpg")));
		// The album result hands its paths back in the "paths" extra, here a single file written
		// to storage.
		shadowOf(publish).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
		submit(publish, start);
		// Only the album picture is uploaded; the deleted photo leaves no file row.
		assertEquals(1, server.records("file").size());
	}

	@Test
	public void publishesToChosenPeopleWhomOnlyTheySee() throws Exception {
		login("admin", "Admin@2024");
		openFeed();
		ShadowActivity.IntentForResult start = openPublish();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, start.intent).setup().get();
		((Spinner) publish.findViewById(R.id.range_spinner)).setSelection(1);
		// Choosing the second range entry opens the contact selector for a result by itself, which
		// the wait detects.
		waitFor(() -> shadowOf(publish).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult sel = shadowOf(publish).getNextStartedActivityForResult();
		assertEquals("com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity", sel.intent.getComponent().getClassName());
		// the contact selector hands the chosen people back in Cache.conPersonSel
		Cache.conPersonSel.put("1001", new LinkedHashMap<String, Contact>());
		Cache.conPersonSel.get("1001").put("10004", new Contact(1, "1001", "10004", "", "陈静", "13605140004"));
		// Returning from the selector fills the range field with the names of the people in
		// Cache.conPersonSel.
		shadowOf(publish).receiveResult(sel.intent, Activity.RESULT_OK, null);
		assertEquals("陈静", ((EditText) publish.findViewById(R.id.range_defin_text)).getText().toString());
		((EditText) publish.findViewById(R.id.content_et)).setText("陈静请查收报销单");
		submit(publish, start);
		assertTrue(shows(row("陈静请查收报销单"), "陈静"));
		// The chosen ids are stored in USER_IDS.
		assertEquals("10004", server.records("news").get(0).get("USER_IDS"));

		// A user who was not chosen sees no rows, while the chosen person sees the post.
		login("zhangwei", "Zhang@2024");
		openFeed();
		assertEquals(0, rows());
		login("chenjing", "Chen@2024");
		openFeed();
		row("陈静请查收报销单");
	}

	@Test
	public void listsPostsWithPraisesAndCommentsPageByPage() throws Exception {
		login("zhangwei", "Zhang@2024");
		// The first post gets a praise (comment type "1") and a text comment (type "0"), both with
		// business type "8300" and both from its author.
		post("第一条动态");
		String newsId = (String) server.records("news").get(0).get("NEWS_ID");
		MineNewsCommentListInfo praise = new MineNewsCommentListInfo();
		praise.setBizId(newsId);
		praise.setBizType("8300");
		praise.setCommentType("1");
		new MineClient().saveMineNewsComment(praise);
		MineNewsCommentListInfo comment = new MineNewsCommentListInfo();
		comment.setBizId(newsId);
		comment.setBizType("8300");
		comment.setCommentType("0");
		comment.setCommentContent("沙发");
		new MineClient().saveMineNewsComment(comment);
		login("admin", "Admin@2024");
		// Ten more posts from another user make eleven in all, one more than the first page of
		// ten.
		for (int i = 2; i <= 11; i++) {
			post("动态" + i);
		}
		openFeed();
		assertEquals(10, rows());
		row("动态11");

		// pulled up at the end of the list: the second page is added
		ListView lv = (ListView) feed.findViewById(android.R.id.list);
		// Scrolls to the end in steps of one list height, at most 30 of them, so the pull gesture
		// below starts at the bottom.
		for (int i = 0; i < 30 && lv.canScrollVertically(1); i++) {
			lv.scrollListBy(lv.getHeight());
		}
		View ptr = feed.findViewById(R.id.pull_to_refresh_listview);
		long t = SystemClock.uptimeMillis();
		// A down at y 300, then a move and an up at y 100, drags upward by 200 pixels to pull up
		// the next page.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 100, 0));
		waitFor(() -> rows() == 11);
		// The oldest post is on the second page, so the list is moved near its end before row()
		// searches the laid-out children.
		lv.setSelection(lv.getCount() - 2);
		View first = row("第一条动态");
		assertTrue(shows(first, "张伟等1人觉得很赞"));
		assertTrue(shows(first, "张伟:") && shows(first, "沙发"));
	}

	@Test
	public void praisesAPostAndTakesThePraiseBack() throws Exception {
		login("zhangwei", "Zhang@2024");
		post("新办公楼启用");
		login("admin", "Admin@2024");
		openFeed();
		popup("新办公楼启用", R.id.mine_news_pupop_praise_ll);
		// Praising stores a comment row of type "1" that points at the news through BIZ_ID and
		// adds the summary line to the row.
		waitFor(() -> shows(row("新办公楼启用"), "王建国等1人觉得很赞"));
		Map<String, Object> kept = server.records("comment").get(0);
		assertEquals("1", kept.get("COMMENT_TYPE"));
		assertEquals(server.records("news").get(0).get("NEWS_ID"), kept.get("BIZ_ID"));

		// Praising again removes that record and the summary line.
		popup("新办公楼启用", R.id.mine_news_pupop_praise_ll);
		waitFor(() -> server.records("comment").isEmpty());
		waitFor(() -> !shows(row("新办公楼启用"), "觉得很赞"));
	}

	@Test
	public void commentsAndDeletesMyComment() throws Exception {
		login("admin", "Admin@2024");
		post("季度总结会");
		openFeed();
		popup("季度总结会", R.id.mine_news_pupop_comment_ll);
		// The comment entry shows an input bar on the feed itself rather than opening another
		// screen.
		assertEquals(View.VISIBLE, feed.findViewById(R.id.mine_news_comment_ll).getVisibility());
		((EditText) feed.findViewById(R.id.mine_news_comment_et)).setText("准时参加");
		feed.findViewById(R.id.mine_news_comment_btn).performClick();
		waitFor(() -> !server.records("comment").isEmpty());
		assertEquals("准时参加", server.records("comment").get(0).get("COMMON_CONTENT"));
		waitFor(() -> shows(row("季度总结会"), "王建国:") && shows(row("季度总结会"), "准时参加"));

		// my comment, once saved, offers 删除
		ViewGroup comments = (ViewGroup) row("准时参加").findViewById(R.id.mine_news_comments_reply_ll);
		// Clicking the first comment line opens a dialog of options, whose first item deletes the
		// comment.
		comments.getChildAt(0).performClick();
		ListView options = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		waitFor(() -> server.records("comment").isEmpty());
		waitFor(() -> !shows(feed.findViewById(android.R.id.list), "准时参加"));
	}

	@Test
	public void deletesMyPostButNotAnothersOne() throws Exception {
		login("zhangwei", "Zhang@2024");
		post("张伟的动态");
		login("admin", "Admin@2024");
		post("我的动态");
		openFeed();
		// Deleting my own post removes its record from the server, leaving only the other author's
		// post.
		popup("我的动态", R.id.mine_news_pupop_delete_ll);
		waitFor(() -> server.records("news").size() == 1);
		assertEquals("张伟的动态", server.records("news").get(0).get("DYNAMIC_CONTENT"));
		waitFor(() -> !shows(feed.findViewById(android.R.id.list), "我的动态"));

		// Deleting another author's post is refused with a toast, and the record stays.
		popup("张伟的动态", R.id.mine_news_pupop_delete_ll);
		waitFor(() -> "只能删除自己发表的动态".equals(toast()));
		assertEquals(1, server.records("news").size());
	}

	@Test
	public void viewsAPostsPicturesFullScreen() throws Exception {
		login("admin", "Admin@2024");
		openFeed();
		ShadowActivity.IntentForResult start = openPublish();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, start.intent).setup().get();
		// the album hands back two of the device's pictures
		publish.photoWall();
		ShadowActivity.IntentForResult album = shadowOf(publish).getNextStartedActivityForResult();
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(picture("p1.jpg"), picture("p2.jpg")));
		shadowOf(publish).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("paths", paths));
		submit(publish, start);

		GridView grid = (GridView) row("王建国").findViewById(R.id.mine_news_pic_ll);
		waitFor(() -> grid.getChildCount() == 2);
		// Clicking the second picture opens the viewer with the stored file URLs, starting at
		// index 1.
		grid.getChildAt(1).findViewById(R.id.mine_news_girdview_pic_iv).performClick();
		Intent open = shadowOf(feed).getNextStartedActivity();
		List<String> urls = open.getStringArrayListExtra("PIC_RES");
		assertEquals(server.records("file").get(1).get("FILE_URL"), urls.get(1));
		MineNewsPicViewActivity view = Robolectric.buildActivity(MineNewsPicViewActivity.class, open).setup().get();
		ViewPager pager = find(view.getWindow().getDecorView(), ViewPager.class);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Once loaded, the pager's page for the shown URL is a PhotoView tagged with that URL.
		waitFor(() -> pager.findViewWithTag(urls.get(1)) instanceof PhotoView);
	}

	@Test
	public void aPictureAlreadyHeldShowsInTheGrid() throws Exception {
		login("admin", "Admin@2024");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)).setup().get();
		Map<String, String> pic = new LinkedHashMap<String, String>();
		pic.put("NEWS_PIC_URL", "http://127.0.0.1/p.jpg");
		GridView grid = (GridView) publish.findViewById(R.id.image_gv);
		// The adapter is built directly with one entry holding a picture URL under NEWS_PIC_URL,
		// and the cell's image must end up with a drawable.
		ImageGridAdapter adapter = new ImageGridAdapter(publish, Arrays.asList(pic), true, new ArrayList<String>(), null);
		View cell = adapter.getView(0, null, grid);
		assertTrue(((ImageView) cell.findViewById(R.id.item_grida_image)).getDrawable() != null);
	}

	@Test
	public void publishingWithNeitherTextNorPictureOrToNoOneIsRefused() throws Exception {
		login("admin", "Admin@2024");
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishActivity.class)).setup().get();
		// Publishing with neither text nor a picture is refused with a toast.
		publish.findViewById(R.id.common_top_panel_right_btn).performClick();
		assertEquals("请输入内容 或 选择图片!", toast());

		// a chosen range with no one chosen
		((Spinner) publish.findViewById(R.id.range_spinner)).setSelection(1);
		// Returning from the selector with nothing in Cache.conPersonSel leaves the custom range
		// empty, so the publish is refused in the range field's frame and no news is stored.
		waitFor(() -> shadowOf(publish).peekNextStartedActivityForResult() != null);
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		((EditText) publish.findViewById(R.id.content_et)).setText("通知");
		publish.findViewById(R.id.common_top_panel_right_btn).performClick();
		assertTrue(shows(publish.findViewById(R.id.range_defin_text_fl), "自定义范围不能为空"));
		assertFalse(publish.isFinishing());
		assertTrue(server.records("news").isEmpty());
	}
}
