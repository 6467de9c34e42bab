/*
 * Tests the personal documents screen against the test server. Each test first seeds server state,
 * making folders through DocumentManagerClient and files through the real FileUploadActivity, and
 * only then opens the screen with open(). Rows are found by building every adapter position with
 * getView, so indexes are adapter positions; the seeded entries are expected from position 1 on,
 * hence the "> 0" checks. Actions such as create, move, delete, upload and download are then
 * driven through the screen's buttons and dialogs. Each effect is checked in the server's folder
 * and file records.
 */
package com.bribetor.androidnma.activitypl.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.activitypl.info.DocumentManagerActivity;
import com.bribetor.androidnma.activitypl.info.DocumentManagerOptionActivity;
import com.bribetor.androidnma.client.DocumentManagerClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DocumentManagerTest extends OfficeTest {

	@Before
	public void logIn() {
		// Runs before each test, because both the client and the screens call the server with the
		// session this sets up.
		login("admin", "Admin@2024");
	}

	/** The intent Notifier builds for a "1200" (documents) notice. */
	private static DocumentManagerActivity open() {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), DocumentManagerActivity.class).putExtra("mailId", "")
				.putExtra("bIfFromHome", true);
		DocumentManagerActivity page = Robolectric.buildActivity(DocumentManagerActivity.class, start).setup().get();
		// Setup shows a loading dialog; rows and path are asserted only after it is dismissed.
		// This throws if no dialog was ever shown.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return page;
	}

	/** Makes a folder through the client the screen uses; its id. */
	private String folder(String parent, String name) throws Exception {
		// The new id is read from the last folder record, so this relies on records being appended
		// in creation order; folder(folder("-1", "项目"), "合同") nests 合同 under the id returned for
		// 项目, and "-1" is the root.
		new DocumentManagerClient().addDocumentFolder(parent, name);
		List<Map<String, Object>> folders = server.records("folder");
		return (String) folders.get(folders.size() - 1).get("FOLDER_ID");
	}

	/** Uploads an SD card file with the upload screen's intent; the result the screen gets. */
	private static Intent upload(Intent start, String name) throws Exception {
		// The file's content is its own name in UTF-8, so its size is the name's byte length:
		// 周报.txt is 2×3+4 = 10 bytes, the 10B asserted in listsMyDocumentsAndOpensAFolder.
		Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		FileUploadActivity page = Robolectric.buildActivity(FileUploadActivity.class, start).setup().get();
		// A click checks the file's row in the upload list, and the top-right button then uploads
		// it and finishes the screen.
		row(page.findViewById(R.id.list), name, true);
		page.findViewById(R.id.common_top_panel_right_btn).performClick();
		waitFor(page::isFinishing);
		// The result intent is returned so uploadsIntoTheOpenFolder can deliver it back to the
		// documents screen.
		return shadowOf(page).getResultIntent();
	}

	/** Uploads into the folder with the intent DocumentManagerActivity builds ("选择本地文件"). */
	private static void upload(String parent, String name) throws Exception {
		// groupId "1" here is what later shows up as GROUP_ID in the file record.
		upload(new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class).putExtra("operType", 3)
				.putExtra("uploadType", 3).putExtra("parent", parent).putExtra("groupId", "1"), name);
	}

	/** The list row that shows the text (clicked when click is set), or -1. */
	private static int row(View view, String text, boolean click) {
		ListView list = (ListView) view;
		// Walks adapter positions rather than laid-out children, building each row fresh with
		// getView(i, null, list), so rows off screen are found too; the first match wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text)) {
				if (click) {
					// The position doubles as the item id passed to the click.
					list.performItemClick(row, i, i);
				}
				return i;
			}
		}
		return -1;
	}

	private static String path(DocumentManagerActivity page) {
		return ((TextView) page.findViewById(R.id.info_document_manager_path)).getText().toString();
	}

	@Test
	public void listsMyDocumentsAndOpensAFolder() throws Exception {
		folder(folder("-1", "项目"), "合同");
		upload("-1", "周报.txt");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		assertEquals("/我的文档/", path(page));
		assertEquals(1, row(list, "项目", false));
		// The uploaded file sits after the folder, at position 2, and is matched by its creator
		// and size line, whose 10B comes from upload's content.
		assertEquals(2, row(list, "创建人：王建国  |  文档大小：10B", false));

		row(list, "项目", true);
		// Opening the folder replaces the list with its contents, so the root file disappears and
		// the path gains the folder's name.
		waitFor(() -> row(list, "合同", false) > 0);
		assertEquals(-1, row(list, "周报.txt", false));
		assertEquals("/我的文档/项目/", path(page));
		page.findViewById(R.id.document_back_parent).performClick();
		waitFor(() -> row(list, "周报.txt", false) > 0);
		assertEquals("/我的文档/", path(page));
		// The back-to-parent control is hidden again at the root.
		assertEquals(View.GONE, page.findViewById(R.id.document_back_parent).getVisibility());
	}

	@Test
	public void makesAFolder() throws Exception {
		DocumentManagerActivity page = open();
		page.findViewById(R.id.document_manager_ll_new).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et)).setText("方案_2024");
		dialog.findViewById(R.id.mine_person_infor_modify_submit).performClick();
		// The dialog closes right away on a valid name, while the folder's row only shows after
		// the server round trip.
		assertFalse(dialog.isShowing());
		waitFor(() -> row(page.findViewById(android.R.id.list), "方案_2024", false) > 0);
		Map<String, Object> kept = server.records("folder").get(0);
		assertEquals("方案_2024", kept.get("NAME"));
		assertEquals("-1", kept.get("PARENT"));
	}

	@Test
	public void refusesFolderNamesWithTheCodesMessage() throws Exception {
		folder("-1", "方案");
		DocumentManagerActivity page = open();
		page.findViewById(R.id.document_manager_ll_new).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each case is refused while the dialog stays open: blank input, 17 characters against the
		// 16-character limit, a space, and a name already used at the root.
		String[][] cases = { { "  ", "请输入文件夹名称" }, { "一二三四五六七八九十一二三四五六七", "文件名称不能超过16个字符" },
				{ "a b", "文件名称只能包含中文，英文、数字和下划数," }, { "方案", "已经有存在的文件名，请重新命名！" } };
		for (String[] c : cases) {
			((EditText) dialog.findViewById(R.id.mine_person_infor_modify_sign_et)).setText(c[0]);
			dialog.findViewById(R.id.mine_person_infor_modify_submit).performClick();
			assertEquals(c[1], toast());
			assertTrue(dialog.isShowing());
		}
		dialog.findViewById(R.id.mine_person_infor_modify_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Only the seeded folder exists, so no refused name reached the server.
		assertEquals(1, server.records("folder").size());
	}

	@Test
	public void movesCheckedDocumentsIntoAnotherFolder() throws Exception {
		String target = folder("-1", "归档");
		folder("-1", "旧项目");
		upload("-1", "纪要.doc");
		upload(target, "存档.txt");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// In move mode clicks check rows instead of opening them; 移动至 then lets the list be
		// browsed for a target, and move2 drops the checked items into the open folder.
		page.findViewById(R.id.document_manager_ll_move).performClick();
		row(list, "旧项目", true);
		row(list, "纪要.doc", true);
		click(page.findViewById(R.id.document_manager_bottom_ll), "移动至");
		waitFor(() -> row(list, "归档", false) > 0);
		row(list, "归档", true);
		waitFor(() -> row(list, "存档.txt", false) > 0);
		page.findViewById(R.id.document_manager_ll_move2).performClick();
		waitFor(() -> row(list, "纪要.doc", false) > 0 && row(list, "旧项目", false) > 0);
		assertEquals("/我的文档/归档/", path(page));
		// The second folder record is 旧项目 and the first file record is 纪要.doc; both now have the
		// target folder as parent.
		assertEquals(target, server.records("folder").get(1).get("PARENT"));
		assertEquals(target, server.records("file").get(0).get("PARENT"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.document_manager_bottom_rl).getVisibility());
	}

	@Test
	public void refusesMovesTheCodeForbids() throws Exception {
		folder(folder("-1", "甲"), "乙");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		page.findViewById(R.id.document_manager_ll_move).performClick();
		// With nothing checked this button only toasts and stays in move mode.
		page.findViewById(R.id.common_bottom_del_del).performClick();
		assertEquals("请选择要移动的文档!", toast());

		row(list, "甲", true);
		// After 甲 is checked and confirmed, the list is shown again to choose the target.
		page.findViewById(R.id.common_bottom_del_del).performClick();
		waitFor(() -> row(list, "甲", false) > 0);
		row(list, "甲", true);
		// Choosing 甲 as the target for moving 甲 is refused; confirming at the root, where 甲
		// already is, is refused too, so its parent stays "-1".
		assertEquals("不能将父级目录移动到它的子级!", toast());
		page.findViewById(R.id.document_manager_ll_move2).performClick();
		assertEquals("请选择不同的文件夹进行移动操作!", toast());
		assertEquals("-1", server.records("folder").get(0).get("PARENT"));
	}

	@Test
	public void deletesTheCheckedOnes() throws Exception {
		upload(folder("-1", "旧文件夹"), "a.txt");
		upload("-1", "b.txt");
		upload("-1", "c.txt");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		page.findViewById(R.id.document_manager_ll_delete).performClick();
		View bar = page.findViewById(R.id.document_manager_bottom_ll);
		// Confirming with nothing checked only toasts.
		click(bar, "确定");
		assertEquals("请选择要删除的文件夹或文档!", toast());
		// 全选 then 反选 leaves nothing checked; checking c.txt and inverting again checks everything
		// except c.txt, which is the folder holding a.txt plus b.txt.
		click(bar, "全选");
		click(bar, "反选");
		row(list, "c.txt", true);
		click(bar, "反选");
		click(bar, "确定");
		// Deletion asks for confirmation in a dialog, whose decor view is searched for its text
		// and button.
		View confirm = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(shows(confirm, "删除操作将会删除文件夹下的所有内容"));
		click(confirm, "确定");
		waitFor(() -> row(list, "b.txt", false) < 0 && row(list, "c.txt", false) > 0);
		// Deleting the folder also removed the file inside it, so only c.txt's record remains.
		assertTrue(server.records("folder").isEmpty());
		assertEquals(1, server.records("file").size());
		assertEquals("c.txt", server.records("file").get(0).get("FILE_NAME"));
	}

	@Test
	public void uploadsIntoTheOpenFolder() throws Exception {
		String folder = folder("-1", "资料");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		row(list, "资料", true);
		page.findViewById(R.id.document_manager_ll_upload).performClick();
		// The upload choices come as an AlertDialog list; 选择本地文件 starts FileUploadActivity with
		// the intent the screen builds for the open folder.
		row(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "选择本地文件", true);
		Intent start = shadowOf(page).getNextStartedActivity();
		// That same intent drives a real upload, and its result is delivered back so the screen
		// reloads the open folder.
		shadowOf(page).receiveResult(start, Activity.RESULT_OK, upload(start, "报告.pdf"));
		waitFor(() -> row(list, "报告.pdf", false) > 0);
		assertEquals(folder, server.records("file").get(0).get("PARENT"));
		assertEquals("1", server.records("file").get(0).get("GROUP_ID"));
	}

	@Test
	public void downloadsADocument() throws Exception {
		upload("-1", "制度.docx");
		DocumentManagerActivity page = open();
		row(page.findViewById(android.R.id.list), "制度.docx", true);
		// Clicking a file outside move or delete mode starts DocumentManagerOptionActivity for a
		// result.
		Intent option = shadowOf(page).getNextStartedActivity();
		DocumentManagerOptionActivity choose = Robolectric.buildActivity(DocumentManagerOptionActivity.class, option).setup().get();
		choose.findViewById(R.id.document_manager_optioin_download).performClick();
		// Delivering the download choice's result makes the screen start FileDownloadActivity,
		// which is built from the intent it queued.
		shadowOf(page).receiveResult(option, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, shadowOf(page).getNextStartedActivity())
				.setup().get();
		waitFor(download::isFinishing);
		File saved = new File(FileDownloadActivity.getSavePath(), "制度.docx");
		// The saved bytes equal the name that upload wrote, so the content made the full round
		// trip.
		assertEquals("制度.docx", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		assertTrue(toast().startsWith("文件已下载到"));
	}

	@Test
	public void leavingMoveModeByTheTabOpensDocumentsAgain() throws Exception {
		upload("-1", "制度.docx");
		DocumentManagerActivity page = open();
		ListView list = (ListView) page.findViewById(android.R.id.list);
		page.findViewById(R.id.document_manager_ll_move).performClick();
		// The left top tab leaves move mode, after which a click on a file opens the option screen
		// again instead of checking the file.
		page.findViewById(R.id.common_top_two_panel_left_btn).performClick();
		waitFor(() -> row(list, "制度.docx", false) > 0);
		row(list, "制度.docx", true);
		assertEquals(DocumentManagerOptionActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
