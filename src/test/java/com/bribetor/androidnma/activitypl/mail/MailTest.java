/*
 * Drives the mail screens end to end through Robolectric against the test server, and reads the
 * stored "mail" rows by owner and box. As the assertions use them, AN holds a recipient's copy, BN
 * the sender's copy and CN the drafts. Mails are seeded directly through MailClient.saveMail, or
 * by playing the compose screen, with recipients chosen in the department selector and attachments
 * uploaded through FileUploadActivity. openList builds the list screen into the shared list field,
 * and rows, count, tap, view and titleColor all read that field, so openList must run before them.
 * Results between screens are handed back by hand with receiveResult, and most steps wait for the
 * server's answer to show before asserting.
 */
package com.bribetor.androidnma.activitypl.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.contact.ConDeptSelActivity;
import com.bribetor.androidnma.activitypl.contact.ContactTestBase;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.client.MailClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.androidnma.domain.MailListInfo;
import com.bribetor.util.Cache;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Mail; the address book is downloaded (ContactTestBase.openContacts) where people are chosen. */
public class MailTest extends ContactTestBase {

	/**
	 * Set by openList and replaced on each call; null until then.
	 */
	private MailListActivity list;

	/** A fresh app holds no chosen people (Cache is static: an earlier test's choice stays there). */
	@Before
	public void noChoiceYet() {
		Cache.conPersonSel.clear();
		Cache.conUnitSel.clear();
	}

	/** Sends a mail through the app's client as the logged-in user (admin, 10001). */
	private static void send(String to, String copy, String title, String filesId) throws Exception {
		// Recipients are comma-separated user ids. The content is "正文:" plus the title, which the
		// view and forward tests look for. A success value of 0 means the server stored the mail.
		assertEquals(0, new MailClient().saveMail("", "", to, copy, "3", title, "正文:" + title, "1", "301", "0", filesId, "1", "1")
				.getSuccess());
	}

	/** Uploads a new SD card file with the upload screen opened by the intent, as a user picks it. */
	private static FileUploadActivity upload(Intent pick, String name) throws Exception {
		// The file's content is its own name in UTF-8, so each attachment has its own bytes.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		FileUploadActivity page = Robolectric.buildActivity(FileUploadActivity.class, pick).setup().get();
		// pickRow clicks every row that shows the name.
		pickRow((ListView) page.findViewById(R.id.list), name);
		page.findViewById(R.id.common_top_panel_right_btn).performClick();
		// Returns only after the screen has finished, so its result code and intent are ready to
		// read.
		waitFor(page::isFinishing);
		return page;
	}

	/** Zhang Wei (10002) sends a mail, with the file uploaded as the mail form does when one is named. */
	private static FileInfo zhangweiSends(String to, String copy, String title, String attach) throws Exception {
		// Logs in as 10002, so that user is the sender of every mail this helper sends; callers
		// log in again as the reader.
		login("zhangwei", "Zhang@2024");
		FileInfo file = null;
		if (attach != null) {
			// The same extras the compose screen uses for "选择本地文件", so the upload is stored the
			// way a form attachment is.
			Intent pick = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class).putExtra("operType", 3)
					.putExtra("objectId", "").putExtra("uploadType", 1).putExtra("appCode", "1000");
			file = (FileInfo) shadowOf(upload(pick, attach)).getResultIntent().getSerializableExtra("fileInfo");
		}
		// An empty filesId sends the mail without an attachment.
		send(to, copy, title, file == null ? "" : file.getFileId());
		// Drops the intents started during the upload and send, so a later getNextStartedActivity
		// cannot return one of them.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return file;
	}

	/** Chooses the department's people in the selector that the form opens for its main recipients. */
	private static void chooseMain(MailAddActivity add, String dept) {
		// Tapping the main-recipient field starts the department selector.
		add.findViewById(R.id.mail_add_main_receiver).performClick();
		Intent choose = shadowOf(add).getNextStartedActivity();
		assertEquals(ConDeptSelActivity.class.getName(), choose.getComponent().getClassName());
		ConDeptSelActivity sel = Robolectric.buildActivity(ConDeptSelActivity.class, choose).setup().get();
		ListView depts = (ListView) sel.findViewById(R.id.list);
		// The departments appear only after a load, so the row is waited for before it is used.
		waitUntil(() -> shows(depts, dept));
		// Checking the department's box selects it; the field then shows that department's person.
		row(depts, dept).findViewById(R.id.con_dept_dept_sel_checkbox).performClick();
		sel.findViewById(R.id.con_dept_sel_finish).performClick();
		// No data intent is returned, yet the form fills in the names, so the choice does not
		// travel in the result extras.
		shadowOf(add).receiveResult(choose, shadowOf(sel).getResultCode(), null);
	}

	private static String mainReceivers(MailAddActivity add) {
		return ((EditText) add.findViewById(R.id.mail_add_main_receiver)).getText().toString();
	}

	private void openList() {
		// Clears intents left by earlier screens, so the lookups after this see only what the new
		// list starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Each call replaces list with a new screen, which opens on the received mails.
		list = Robolectric.buildActivity(MailListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MailListActivity.class)).setup().get();
	}

	private ListView rows() {
		return (ListView) list.findViewById(android.R.id.list);
	}

	/** The mails the list holds (its rows less the pull indicators). */
	private int count() {
		// For example, ten mails give 12 rows, so the count is 10.
		return rows().getCount() - 2;
	}

	private boolean listShows(String text) {
		return shows(rows(), text);
	}

	/** Taps the row with the title; returns the intent the list starts. */
	private Intent tap(String title) {
		// Waits for the title first, because rows arrive from the server after setup.
		waitFor(() -> listShows(title));
		ListView lv = rows();
		// Only laid-out children are searched, so the row must be on screen. getPositionForView
		// turns the child into its adapter position, which counts the top indicator row.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), title)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		// The next activity may start a little later, so it is peeked until present and only then
		// taken.
		waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		return shadowOf(list).getNextStartedActivity();
	}

	private MailViewActivity view(String title) {
		// The tapped row's intent builds the view screen, which then loads the mail; the screen is
		// ready once the title shows.
		MailViewActivity view = Robolectric.buildActivity(MailViewActivity.class, tap(title)).setup().get();
		waitFor(() -> shows(view.findViewById(R.id.tv_title), title));
		return view;
	}

	private List<Map<String, Object>> box(String owner, String box) {
		// OWNER is the user id whose box holds the copy.
		return server.records("mail").stream().filter(m -> owner.equals(m.get("OWNER")) && box.equals(m.get("BOX")))
				.collect(Collectors.toList());
	}

	private Map<String, Object> mail(String owner, String box, String title) {
		// Returns null when the box has no mail with that title, which tests use to check that a
		// mail is absent.
		return box(owner, box).stream().filter(m -> title.equals(m.get("MAIL_TITLE"))).findAny().orElse(null);
	}

	/** Clicks the item of the list that shows the text (rows made by its adapter). */
	private static void pickRow(ListView lv, String text) {
		// Unlike tap, this builds rows from the adapter, so off-screen items count, and it clicks
		// every match, not just the first.
		for (int i = 0; i < lv.getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (shows(row, text)) {
				lv.performItemClick(row, i, i);
			}
		}
	}

	private static void drag(View v, float fromY, float toY) {
		// All three events share one timestamp and x = 100; only y moves, giving a drag from fromY
		// to toY.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void theBoxesListTheirMailsPageByPageAndByTitle() throws Exception {
		login("admin", "Admin@2024");
		// Eleven mails to 10002 fill the sent box past one page of ten.
		for (int i = 1; i <= 11; i++) {
			send("10002", "", "周报" + i, "");
		}
		// The only mail in this user's own inbox.
		send("10001", "", "会议通知", "");
		// Stored with no recipient and no content; it is listed among the drafts.
		assertEquals(0, new MailClient().saveMail("", "", "", "", "3", "草稿甲", "", "1", "302", "0", "", "1", "1").getSuccess());

		openList();
		waitFor(() -> listShows("会议通知"));
		// The list opens on the inbox, which holds just the one mail sent to this user; the
		// reports went to 10002.
		assertEquals(1, count());
		assertFalse(listShows("周报"));

		// Switches to the sent box, and the header title changes with it.
		list.findViewById(R.id.mail_list_btnBN).performClick();
		waitFor(() -> listShows("周报11"));
		assertEquals("发件箱", ((TextView) list.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
		// The first page holds ten of the twelve sent mails.
		assertEquals(10, count());
		// Rows in the sent box show the recipient's name.
		assertTrue(listShows("张伟"));
		// Scrolls to the last mail and waits until the list cannot scroll further, so the drag
		// below starts at the bottom.
		rows().setSelection(count());
		waitFor(() -> !rows().canScrollVertically(1));
		// Dragging up from y 300 to 100 at the bottom loads the next page, bringing the count to
		// 12.
		drag(list.findViewById(R.id.pull_to_refresh_listview), 300, 100);
		waitFor(() -> count() == 12);
		// Position 12 is the last mail, because position 0 is the top indicator; the earliest
		// report ends the list.
		assertEquals("周报1", ((MailListInfo) rows().getItemAtPosition(12)).getMailTitle());

		EditText search = (EditText) list.findViewById(R.id.common_search_et);
		// Marks the search field as the focused view, as it would be after typing into it.
		shadowOf(list).setCurrentFocus(search);
		search.setText("周报1");
		list.findViewById(R.id.common_search_tv).performClick();
		// "周报1" matches 周报1, 周报10 and 周报11, giving three rows.
		waitFor(() -> count() == 3);
		assertTrue(listShows("周报10") && listShows("周报11"));

		// The drafts box holds only the one draft.
		list.findViewById(R.id.mail_list_btnCN).performClick();
		waitFor(() -> listShows("草稿甲"));
		assertEquals(1, count());
	}

	@Test
	public void writesAMailWithAnAttachmentToChosenPeople() throws Exception {
		// Downloads the address book first, because the selector lists departments from it.
		openContacts();
		openList();
		// The top-right button shows a popup whose "new" item starts the compose screen.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mail_list_ll_new).performClick();
		MailAddActivity add = Robolectric.buildActivity(MailAddActivity.class, shadowOf(list).getNextStartedActivity())
				.setup().get();

		// That department has one person, who becomes the only main recipient.
		chooseMain(add, "财务部 (1)");
		waitFor(() -> "陈静".equals(mainReceivers(add)));

		// The upload button shows a dialog of sources; picking the local-file one starts the
		// upload screen.
		add.findViewById(R.id.mail_add_btn_upload).performClick();
		pickRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "选择本地文件");
		Intent pick = shadowOf(add).getNextStartedActivity();
		FileUploadActivity upload = upload(pick, "周报.txt");
		// The upload screen's result is returned under the intent the form started, as the system
		// would do.
		shadowOf(add).receiveResult(pick, shadowOf(upload).getResultCode(), shadowOf(upload).getResultIntent());
		assertTrue(shows(add.findViewById(R.id.layout_file_list), "周报.txt"));

		((EditText) add.findViewById(R.id.mail_add_title)).setText("本周周报");
		((EditText) add.findViewById(R.id.mail_add_content)).setText("见附件");
		add.findViewById(R.id.mail_add_btn_send).performClick();
		waitFor(add::isFinishing);
		// Recipient 10004's copy carries the uploaded file's id as its attachment.
		assertEquals(server.records("file").get(0).get("FILE_ID"), mail("10004", "AN", "本周周报").get("FILES_ID"));

		// Chen Jing's inbox lists it
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// Logged in as that recipient, the inbox lists the new mail.
		login("chenjing", "Chen@2024");
		openList();
		waitFor(() -> listShows("本周周报"));
	}

	@Test
	public void readsAMailWithItsSenderAndRecipients() throws Exception {
		// Four main recipients, including this reader, and one copy recipient.
		FileInfo file = zhangweiSends("10001,10002,10004,10005", "10006", "项目进度", "议程.pdf");
		login("admin", "Admin@2024");
		openList();
		// Unread before the mail is opened.
		assertEquals("0", box("10001", "AN").get(0).get("READ_FLAG"));
		MailViewActivity view = view("项目进度");
		assertEquals("发件人：张伟", ((TextView) view.findViewById(R.id.tv_name)).getText().toString());
		// Only three main names show at first, followed by an ellipsis; the more link expands them
		// to all four and shows the collapse link.
		assertEquals("王建国,张伟,陈静…", ((TextView) view.findViewById(R.id.mail_mainsend_view_tv)).getText().toString());
		assertEquals("赵磊", ((TextView) view.findViewById(R.id.mail_copysend_view_tv)).getText().toString());
		assertEquals("正文:项目进度", ((TextView) view.findViewById(R.id.tv_content)).getText().toString());
		view.findViewById(R.id.mail_mainsend_view_more_tv).performClick();
		assertEquals("王建国,张伟,陈静,李娜", ((TextView) view.findViewById(R.id.mail_mainsend_view_tv)).getText().toString());
		assertEquals(View.VISIBLE, view.findViewById(R.id.mail_mainSend_view_up_tv).getVisibility());
		// Opening the mail marked it read on the server.
		assertEquals("1", box("10001", "AN").get(0).get("READ_FLAG"));
		// The attachment label is the file name with its size in brackets.
		assertTrue(shows(view.findViewById(R.id.layout_file), "议程.pdf(" + file.getFileSize() + ")"));
		// back in the list, its title is no longer red (unread)
		int red = list.getResources().getColor(R.color.red);
		// Still red, because the list has not refreshed yet.
		assertEquals(red, titleColor("项目进度"));
		view.finish();
		// Handing the view's result back to the list makes it reload, after which the title is no
		// longer red.
		shadowOf(list).receiveResult(new Intent(list, MailViewActivity.class), shadowOf(view).getResultCode(), null);
		waitFor(() -> listShows("项目进度") && titleColor("项目进度") != red);
	}

	private int titleColor(String title) {
		// Looks only at laid-out rows, and returns 0 when the title is not on screen.
		for (int i = 0; i < rows().getChildCount(); i++) {
			if (shows(rows().getChildAt(i), title)) {
				return ((TextView) rows().getChildAt(i).findViewById(R.id.listitem_title)).getCurrentTextColor();
			}
		}
		return 0;
	}

	@Test
	public void repliesToTheSender() throws Exception {
		zhangweiSends("10001", "", "项目进度", null);
		login("admin", "Admin@2024");
		openList();
		MailViewActivity view = view("项目进度");
		// A reply prefixes the title and addresses only the sender.
		view.findViewById(R.id.mail_view_reply).performClick();
		MailAddActivity reply = Robolectric.buildActivity(MailAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		assertEquals("回复：项目进度", ((EditText) reply.findViewById(R.id.mail_add_title)).getText().toString());
		assertEquals("张伟", ((EditText) reply.findViewById(R.id.mail_add_main_receiver)).getText().toString());
		((EditText) reply.findViewById(R.id.mail_add_content)).setText("收到");
		reply.findViewById(R.id.mail_add_btn_send).performClick();
		waitFor(reply::isFinishing);
		// The reply lands in the sender's inbox with this user's name as its sender.
		assertEquals("收到", mail("10002", "AN", "回复：项目进度").get("MAIL_CONTENT"));
		assertEquals("王建国", mail("10002", "AN", "回复：项目进度").get("SEND_USER_NAME"));
	}

	@Test
	public void forwardsAMailWithItsAttachment() throws Exception {
		// Sent with an attachment, which the forward must keep.
		FileInfo file = zhangweiSends("10001", "", "项目进度", "议程.pdf");
		openContacts();
		openList();
		MailViewActivity view = view("项目进度");
		view.findViewById(R.id.mail_view_resend).performClick();
		MailAddActivity forward = Robolectric.buildActivity(MailAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		// A forward prefixes the title, quotes the body and keeps the attachment, but leaves the
		// recipients empty.
		assertEquals("转发：项目进度", ((EditText) forward.findViewById(R.id.mail_add_title)).getText().toString());
		assertTrue(((EditText) forward.findViewById(R.id.mail_add_content)).getText().toString().contains("正文:项目进度"));
		assertTrue(shows(forward.findViewById(R.id.layout_file_list), "议程.pdf"));
		assertEquals("", mainReceivers(forward));
		chooseMain(forward, "财务部 (1)");
		waitFor(() -> "陈静".equals(mainReceivers(forward)));
		forward.findViewById(R.id.mail_add_btn_send).performClick();
		waitFor(forward::isFinishing);
		// The forwarded copy points at the same file id, so nothing is uploaded again.
		assertEquals(file.getFileId(), mail("10004", "AN", "转发：项目进度").get("FILES_ID"));
	}

	@Test
	public void repliesToAllAndWithTheOriginal() throws Exception {
		// Two main recipients and one copy recipient, besides the sender.
		zhangweiSends("10001,10005", "10004", "项目进度", null);
		openContacts();
		openList();
		MailViewActivity view = view("项目进度");
		// Reply-with-original quotes the body but, like a plain reply, addresses only the sender.
		view.findViewById(R.id.mail_view_reply_content).performClick();
		MailAddActivity quote = Robolectric.buildActivity(MailAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		assertEquals("回复：项目进度", ((EditText) quote.findViewById(R.id.mail_add_title)).getText().toString());
		assertTrue(((EditText) quote.findViewById(R.id.mail_add_content)).getText().toString().contains("正文:项目进度"));
		assertEquals("张伟", mainReceivers(quote));

		// to all: the sender and the main recipients (this user too), the copy recipients again as copy
		view.findViewById(R.id.mail_view_reply_all).performClick();
		MailAddActivity all = Robolectric.buildActivity(MailAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		// Reply-all's main recipients are the sender plus both original main recipients, three in
		// all and this user included; they fill in after a load, so the count is waited for.
		waitFor(() -> mainReceivers(all).split(",").length == 3);
		assertEquals("陈静", ((EditText) all.findViewById(R.id.mail_add_copy_receiver)).getText().toString());
		all.findViewById(R.id.mail_add_btn_send).performClick();
		waitFor(all::isFinishing);
		// Each of the four, the replying user too, gets a copy in their inbox.
		for (String to : new String[] { "10001", "10002", "10004", "10005" }) {
			assertTrue(mail(to, "AN", "回复：项目进度") != null);
		}
		// The copy recipient is kept on the stored mail as a user id.
		assertEquals("10004", mail("10002", "AN", "回复：项目进度").get("COPY_PERSON"));
	}

	@Test
	public void aDraftIsSentLaterFromTheDrafts() throws Exception {
		zhangweiSends("10001", "", "项目进度", null);
		login("admin", "Admin@2024");
		openList();
		MailViewActivity view = view("项目进度");
		view.findViewById(R.id.mail_view_reply).performClick();
		MailAddActivity reply = Robolectric.buildActivity(MailAddActivity.class, shadowOf(view).getNextStartedActivity())
				.setup().get();
		// Saving instead of sending stores the reply as this user's draft.
		reply.findViewById(R.id.mail_add_btn_save).performClick();
		waitFor(reply::isFinishing);
		assertEquals("回复：项目进度", box("10001", "CN").get(0).get("MAIL_TITLE"));

		// In the drafts box, tapping a draft opens the compose screen rather than the view.
		list.findViewById(R.id.mail_list_btnCN).performClick();
		MailAddActivity draft = Robolectric.buildActivity(MailAddActivity.class, tap("回复:项目进度")).setup().get();
		// The draft's recipients are restored once it has loaded.
		waitFor(() -> "张伟".equals(((EditText) draft.findViewById(R.id.mail_add_main_receiver)).getText().toString()));
		// Nothing reached the recipient while the mail was only a draft.
		assertTrue(mail("10002", "AN", "回复：项目进度") == null);
		draft.findViewById(R.id.mail_add_btn_send).performClick();
		waitFor(draft::isFinishing);
		// Sent from the draft, the mail arrives unread.
		assertEquals("0", mail("10002", "AN", "回复：项目进度").get("READ_FLAG"));
	}

	@Test
	public void sendingWithNoRecipientIsRefused() {
		login("admin", "Admin@2024");
		openList();
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mail_list_ll_new).performClick();
		// peek leaves the intent queued, so getNextStartedActivity below can still return it as
		// the request that the draft result answers.
		MailAddActivity add = Robolectric.buildActivity(MailAddActivity.class, shadowOf(list).peekNextStartedActivity())
				.setup().get();
		((EditText) add.findViewById(R.id.mail_add_title)).setText("无人收");
		add.findViewById(R.id.mail_add_btn_send).performClick();
		// The error shows at the main-recipient field rather than as a toast, and nothing is sent.
		assertTrue(shows(add.findViewById(R.id.mail_mainsend_fl), "请选择邮件主送人!"));
		assertFalse(add.isFinishing());
		assertTrue(server.records("mail").isEmpty());

		// kept as a draft instead: the list then shows the drafts
		add.findViewById(R.id.mail_add_btn_save).performClick();
		waitFor(add::isFinishing);
		// Returning the saved result makes the list switch to the drafts box, as its header shows.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(add).getResultCode(),
				shadowOf(add).getResultIntent());
		waitFor(() -> listShows("无人收"));
		assertEquals("草稿箱", ((TextView) list.findViewById(R.id.common_top_panel_middle_tv)).getText().toString());
	}

	@Test
	public void theOptionsGoWithTheMail() {
		login("admin", "Admin@2024");
		// A bare compose intent with no extras gives a new, empty mail.
		Intent compose = new Intent(RuntimeEnvironment.getApplication(), MailAddActivity.class);
		MailAddActivity add = Robolectric.buildActivity(MailAddActivity.class, compose).setup().get();
		((EditText) add.findViewById(R.id.mail_add_title)).setText("月度安排");
		add.findViewById(R.id.mail_add_btn_option).performClick();
		Intent open = shadowOf(add).getNextStartedActivity();
		MailAddOptionActivity option = Robolectric.buildActivity(MailAddOptionActivity.class, open).setup().get();
		// Both options start checked.
		assertTrue(((CompoundButton) option.findViewById(R.id.cb_is_save)).isChecked());
		assertTrue(((CompoundButton) option.findViewById(R.id.mail_step_03)).isChecked());
		option.findViewById(R.id.cb_is_receipt).performClick();
		// Choosing a step closes the options screen at once.
		option.findViewById(R.id.mail_step_01).performClick();
		assertTrue(option.isFinishing());
		// The options travel back in the result intent and are stored with the mail when it is
		// saved.
		shadowOf(add).receiveResult(open, shadowOf(option).getResultCode(), shadowOf(option).getResultIntent());

		add.findViewById(R.id.mail_add_btn_save).performClick();
		waitFor(add::isFinishing);
		Map<String, Object> draft = box("10001", "CN").get(0);
		assertEquals("1", draft.get("IS_RECEIPT"));
		assertEquals("1", draft.get("MAIL_STEP"));
	}

	@Test
	public void deletesAMailFromItsViewAndCheckedOnesFromTheList() throws Exception {
		login("admin", "Admin@2024");
		send("10001", "", "甲", "");
		send("10001", "", "乙", "");
		send("10001", "", "丙", "");
		openList();
		MailViewActivity view = view("乙");
		// Deleting from the view asks for confirmation, then closes the view with a toast.
		view.findViewById(R.id.mail_view_delete).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		waitFor(view::isFinishing);
		assertEquals("删除邮件成功!", toast());
		// Two of the three mails remain in the inbox.
		assertEquals(2, box("10001", "AN").size());
		// The view's result makes the list reload without the deleted mail.
		shadowOf(list).receiveResult(new Intent(list, MailViewActivity.class), shadowOf(view).getResultCode(), null);
		waitFor(() -> !listShows("乙") && listShows("甲"));

		// The popup's delete item puts the list into delete mode; all rows are checked and then
		// deleted after confirming.
		list.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.mail_list_ll_delete).performClick();
		list.findViewById(R.id.common_bottom_del_all).performClick();
		list.findViewById(R.id.common_bottom_del_del).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		// The empty-list view shows once nothing is left.
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		assertTrue(box("10001", "AN").isEmpty());
		// Deleting the received copies leaves the sender's three copies in the sent box.
		assertEquals(3, box("10001", "BN").size());
	}

	@Test
	public void readFromTheHomeListItLeavesThatList() throws Exception {
		zhangweiSends("10001", "", "项目进度", null);
		login("admin", "Admin@2024");
		// the intent OfficeActivity.toView builds for the home list's 3rd row
		Intent home = new Intent().setClass(RuntimeEnvironment.getApplication(), MailViewActivity.class)
				.putExtra("mailId", box("10001", "AN").get(0).get("MAIL_ID").toString()).putExtra("postion", 2)
				.putExtra("bIfFromHome", true);
		// The extras are passed as they are, key "postion" included; bIfFromHome marks the home
		// list as the caller.
		MailViewActivity view = Robolectric.buildActivity(MailViewActivity.class, home).setup().get();
		waitFor(() -> shows(view.findViewById(R.id.tv_title), "项目进度"));
		// Opened from home, the view sends a REFRESH_OFFICE_LIST broadcast that carries back the
		// row position it was given.
		Intent refresh = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(b -> "com.bribetor.REFRESH_OFFICE_LIST".equals(b.getAction())).findAny().get();
		assertEquals(2, refresh.getIntExtra("postion", -1));
	}

	@Test
	public void aMailDeletedMeanwhileClosesItsView() throws Exception {
		login("admin", "Admin@2024");
		// An id the server holds no mail for.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), MailViewActivity.class).putExtra("mailId", "999999");
		MailViewActivity view = Robolectric.buildActivity(MailViewActivity.class, open).setup().get();
		// After the failed load, the view closes itself with a toast.
		waitFor(view::isFinishing);
		assertEquals("该邮件不存在或已被删除", toast());
	}
}
