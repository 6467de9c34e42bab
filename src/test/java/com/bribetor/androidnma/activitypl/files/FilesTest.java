/*
 * Drives the app's file screens through Robolectric against the test server, and checks both what
 * the screens show and the rows the server keeps under "file". An upload starts from an SD card
 * file written by sdFile and goes through FileUploadActivity, opened with the extras a caller
 * screen would give it (mailUpload for the mail form). It ends with a result intent whose
 * "fileInfo" and "objectId" the tests read. Downloads go through FileDownloadActivity, which
 * writes into getSavePath and, when asked to open the file, starts a view intent. Each test runs
 * logged in, and most wait for a screen to finish before asserting.
 */
package com.bribetor.androidnma.activitypl.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.activitypl.file.FileDownloadActivity;
import com.bribetor.androidnma.activitypl.file.FileUploadActivity;
import com.bribetor.androidnma.activitypl.mine.AttachManageActivity;
import com.bribetor.androidnma.client.FileClient;
import com.bribetor.androidnma.domain.FileInfo;
import com.bribetor.components.multiPic.HttpMultipartPost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class FilesTest extends OfficeTest {

	@Before
	public void logIn() {
		// Runs before every test, so each screen and client call acts as the admin account.
		login("admin", "Admin@2024");
	}

	/** A file on the SD card, where the upload screen starts browsing. */
	private static File sdFile(String name, String content) throws Exception {
		// Writes into the external storage root, which the upload screen lists; the file must
		// exist before the screen is set up to appear in its list.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The intent MailAddActivity starts the upload with ("选择本地文件"). */
	private static Intent mailUpload(String objectId) {
		// operType 3 opens the local file list. The camera test puts 1 (capture) or 2 (album pick)
		// on this same intent, and putExtra replaces the earlier value.
		return new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class).putExtra("operType", 3)
				.putExtra("objectId", objectId).putExtra("uploadType", 1).putExtra("appCode", "1000");
	}

	/** The row of the list that shows the text (clicked when click is set), or -1. */
	private static int row(ListView list, String text, boolean click) {
		// Builds every row from the adapter instead of reading laid-out children, so rows off
		// screen are found too; the first match wins.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (shows(row, text)) {
				if (click) {
					// Position and id are both passed as i.
					list.performItemClick(row, i, i);
				}
				return i;
			}
		}
		// On -1, choose() goes on with nothing picked, which the no-file test relies on.
		return -1;
	}

	/** Opens the upload screen with the intent, picks the named file and presses "上传". */
	private static FileUploadActivity choose(Intent start, String name) {
		// setup() runs create, start and resume, so the file list is filled before the row is
		// searched.
		FileUploadActivity page = Robolectric.buildActivity(FileUploadActivity.class, start).setup().get();
		// The row index is ignored: if the name is not listed, nothing is selected and the upload
		// button is still pressed.
		row((ListView) page.findViewById(R.id.list), name, true);
		page.findViewById(R.id.common_top_panel_right_btn).performClick();
		return page;
	}

	/** Uploads the SD card file as the form does; the result the form gets. */
	private static Intent upload(Intent start, String name) {
		FileUploadActivity page = choose(start, name);
		// The screen finishes only after the upload has answered, so the result code and intent
		// are read after that.
		waitFor(page::isFinishing);
		// A refused upload fails here, on the result code, before the intent is read.
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		return shadowOf(page).getResultIntent();
	}

	@Test
	public void attachesAFileToTheForm() throws Exception {
		sdFile("周报.txt", "本周完成附件上传");
		sdFile("other.doc", "x");
		FileUploadActivity page = Robolectric.buildActivity(FileUploadActivity.class, mailUpload("")).setup().get();
		((EditText) page.findViewById(R.id.common_search_et)).setText("周报");
		// The search text narrows the list: the matching file stays and the other one is filtered
		// out.
		assertTrue(row((ListView) page.findViewById(R.id.list), "周报.txt", false) >= 0);
		assertEquals(-1, row((ListView) page.findViewById(R.id.list), "other.doc", false));

		// A second, fresh screen does the real upload; the filtered screen above is left unused.
		Intent result = upload(mailUpload(""), "周报.txt");
		FileInfo file = (FileInfo) result.getSerializableExtra("fileInfo");
		assertEquals("周报.txt", file.getFileName());
		assertEquals(".txt", file.getFileType());
		// Index 0 is this first upload's record; the map keys are the server's column names.
		Map<String, Object> kept = server.records("file").get(0);
		assertEquals(file.getFileId(), kept.get("FILE_ID"));
		// The form passed an empty objectId, and the id handed back matches the one the server
		// stored for the file.
		assertEquals(result.getStringExtra("objectId"), kept.get("OBJECT_ID"));
		assertEquals("1000", kept.get("APP_CODE"));
		// Stored under the logged-in admin's user id.
		assertEquals("10001", kept.get("USER_ID"));
		assertEquals("本周完成附件上传", new String((byte[]) kept.get("BYTES"), StandardCharsets.UTF_8));

		// the form passes its objectId to the next upload: the files join one object
		Intent second = upload(mailUpload(result.getStringExtra("objectId")), "other.doc");
		assertEquals(result.getStringExtra("objectId"), second.getStringExtra("objectId"));
		// Two records now share one object id.
		assertEquals(2, server.records("file").size());
	}

	@Test
	public void uploadWithNoFileChosenSendsNothing() throws Exception {
		// "nothing" is not listed, so the upload button is pressed with no selection.
		FileUploadActivity page = choose(mailUpload(""), "nothing");
		assertEquals("请选择要上传的文件!", toast());
		// The screen stays open for another pick.
		assertFalse(page.isFinishing());
		assertTrue(server.records("file").isEmpty());
	}

	@Test
	public void aFileOverTheLimitOfTheLoginIsNotSent() throws Exception {
		RandomAccessFile big = new RandomAccessFile(new File(Environment.getExternalStorageDirectory(), "big.zip"), "rw");
		// 10 * 1024 * 1024 + 1 = 10485761 bytes, one byte past 10 MB and the smallest size the
		// check must refuse; setLength sizes the file without writing its bytes.
		big.setLength(10 * 1024 * 1024 + 1);
		big.close();
		FileUploadActivity page = choose(mailUpload(""), "big.zip");
		// The size is checked before sending, so no record appears.
		assertEquals("上传的文件不能超过10M!", toast());
		assertFalse(page.isFinishing());
		assertTrue(server.records("file").isEmpty());
	}

	@Test
	public void cameraAndAlbumUploadThePictureTheyGive() throws Exception {
		// operType 1 replaces 3, so during setup the screen starts the camera instead of listing
		// files.
		FileUploadActivity camera = Robolectric.buildActivity(FileUploadActivity.class, mailUpload("").putExtra("operType", 1)).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The screen chooses the output file itself; the test plays the camera by writing bytes
		// there and then returning RESULT_OK with no data.
		Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(photo.getPath()).toPath(), new byte[] { 1, 2, 3 });
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
		waitFor(camera::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());

		// operType 2 starts a pick; the picked file comes back as the data uri of the result.
		FileUploadActivity album = Robolectric.buildActivity(FileUploadActivity.class, mailUpload("").putExtra("operType", 2)).setup().get();
		Intent pick = shadowOf(album).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sdFile("photo.jpg", "jpg"))));
		waitFor(album::isFinishing);
		// Index 1, because the camera's picture is record 0.
		assertEquals("photo.jpg", server.records("file").get(1).get("FILE_NAME"));

		// a cancelled camera sends nothing
		FileUploadActivity cancelled = Robolectric.buildActivity(FileUploadActivity.class, mailUpload("").putExtra("operType", 1)).setup().get();
		// RESULT_CANCELED finishes the screen at once with no wait, and the count stays at the two
		// earlier uploads.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(2, server.records("file").size());
	}

	@Test
	public void opensAnAttachmentFromTheDetailScreen() throws Exception {
		sdFile("方案.pdf", "PDF 内容");
		FileInfo file = (FileInfo) upload(mailUpload(""), "方案.pdf").getSerializableExtra("fileInfo");

		// A bare BaseActivity hosts the attachment rows, as a detail screen does.
		BaseActivity detail = Robolectric.buildActivity(BaseActivity.class).setup().get();
		LinearLayout files = new LinearLayout(detail);
		detail.setFileRowView(files, detail, Arrays.asList(file), 1);
		// The row label is the file name followed by its size in brackets.
		assertTrue(shows(files, "方案.pdf(" + file.getFileSize() + ")"));
		// Tapping the row opens a dialog; its "打开" choice starts the download screen with the
		// file's extras.
		files.getChildAt(0).performClick();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "打开");
		Intent start = shadowOf(detail).getNextStartedActivity();
		assertEquals(FileDownloadActivity.class.getName(), start.getComponent().getClassName());

		// The intent from the detail screen is used as is, so the download runs on exactly the
		// extras the row built.
		FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, start).setup().get();
		waitFor(download::isFinishing);
		// The file is saved under its own name in getSavePath.
		File saved = new File(FileDownloadActivity.getSavePath(), "方案.pdf");
		assertEquals("PDF 内容", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Opening after a download starts a view intent for the saved file's uri, with the MIME
		// type taken from its .pdf extension.
		Intent view = shadowOf(download).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void removesAnAttachment() throws Exception {
		sdFile("a.txt", "a");
		FileInfo file = (FileInfo) upload(mailUpload(""), "a.txt").getSerializableExtra("fileInfo");
		// 0 is the success value.
		assertEquals(0, new FileClient().deleteFile(file.getFileId(), "1").getSuccess());
		assertTrue(server.records("file").isEmpty());

		// its address then serves nothing: the download says so and leaves no file
		Intent open = new Intent(RuntimeEnvironment.getApplication(), FileDownloadActivity.class).putExtra("url", file.getaUrl())
				.putExtra("fileId", file.getFileId()).putExtra("fileName", "a.txt").putExtra("isOpen", true)
				.putExtra("downloadType", file.getFileType());
		// isOpen asks for the file to be opened after the download, but here the download fails
		// first.
		FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, open).setup().get();
		waitFor(download::isFinishing);
		assertEquals("文件下载失败!", toast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
		// A failed download leaves no file behind under the save path.
		assertFalse(new File(FileDownloadActivity.getSavePath(), "a.txt").exists());
	}

	@Test
	public void documentManagerUploadsIntoItsFolderAndDownloadsById() throws Exception {
		sdFile("制度.docx", "制度");
		// uploadType 3 with parent and groupId, and no objectId or appCode: the extras the
		// document manager gives.
		Intent doc = new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class).putExtra("operType", 3)
				.putExtra("uploadType", 3).putExtra("parent", "7").putExtra("groupId", "1");
		FileInfo file = (FileInfo) upload(doc, "制度.docx").getSerializableExtra("fileInfo");
		Map<String, Object> kept = server.records("file").get(0);
		// The parent folder and the group are stored on the record as given.
		assertEquals("7", kept.get("PARENT"));
		assertEquals("1", kept.get("GROUP_ID"));

		// DocumentManagerActivity's download: no url, downloadType 4 and the id
		Intent down = new Intent(RuntimeEnvironment.getApplication(), FileDownloadActivity.class).putExtra("downloadType", 4)
				.putExtra("fileId", file.getFileId()).putExtra("fileType", ".docx").putExtra("isOpen", false)
				.putExtra("fileName", "制度.docx");
		// With downloadType 4, the screen fetches by fileId alone; no url is passed.
		FileDownloadActivity download = Robolectric.buildActivity(FileDownloadActivity.class, down).setup().get();
		waitFor(download::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		assertEquals("制度", new String(Files.readAllBytes(new File(FileDownloadActivity.getSavePath(), "制度.docx").toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void newsPicturesUploadAndHandOnTheirObject() throws Exception {
		File pic = sdFile("p.jpg", "jpg");
		BaseActivity publish = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// A one-slot array lets the callback lambda hand back the tag, since a lambda can capture
		// only effectively final locals.
		String[] objectId = new String[1];
		// The callback receives the object id the pictures were filed under; the slot stays null
		// until then, which the wait below relies on.
		new HttpMultipartPost(publish, Arrays.asList(pic.getAbsolutePath()), "8300", "", tag -> objectId[0] = tag).execute();
		waitFor(() -> objectId[0] != null);
		Map<String, Object> kept = server.records("file").get(0);
		assertEquals(objectId[0], kept.get("OBJECT_ID"));
		// The record carries 8301, not the 8300 passed in.
		assertEquals("8301", kept.get("APP_CODE"));
	}

	@Test
	public void aNewsPictureThatCannotBeSentIsReportedFailed() throws Exception {
		BaseActivity publish = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// This path is never written, so there is no picture to send.
		String missing = new File(Environment.getExternalStorageDirectory(), "gone.jpg").getAbsolutePath();
		new HttpMultipartPost(publish, Arrays.asList(missing), "8300", "", tag -> { }).execute();
		// Waits on the toast, since the empty callback gives nothing to wait on.
		waitFor(() -> "图片上传失败！".equals(toast()));
		assertTrue(server.records("file").isEmpty());
	}

	@Test
	public void listsTheDownloadedFilesAndDeletesTheCheckedOnes() throws Exception {
		File dir = new File(FileDownloadActivity.getSavePath());
		// Creates the save directory, because the files are written into it before any download
		// has run.
		dir.mkdirs();
		for (String name : new String[] { "a.txt", "b.pdf", "c.doc" }) {
			// 2048 zero bytes each, which the list shows as 2KB (2048 / 1024 = 2).
			Files.write(new File(dir, name).toPath(), new byte[2048]);
		}
		// the intent MineActivity builds for "下载中心"
		AttachManageActivity page = Robolectric.buildActivity(AttachManageActivity.class,
				new Intent().setClass(RuntimeEnvironment.getApplication(), AttachManageActivity.class)).setup().get();
		ListView list = (ListView) page.findViewById(R.id.list);
		assertEquals(3, list.getCount());
		assertTrue(shows(list.getAdapter().getView(0, null, list), "文档大小：2KB"));

		// The top-right button switches the list into delete mode and shows the bottom bar.
		page.findViewById(R.id.common_top_panel_right_btn).performClick();
		View bar = page.findViewById(R.id.common_bottom_del_ll);
		// Deleting with nothing checked only warns.
		click(bar, "删除");
		assertEquals("请选择要删除的文件!", toast());
		// Select-all followed by invert leaves nothing checked. Checking the third row and
		// inverting again leaves the first two checked and the third unchecked.
		click(bar, "全选");
		click(bar, "反选");
		list.getAdapter().getView(2, null, list).findViewById(R.id.info_document_manager_listitem_checkbox).performClick();
		click(bar, "反选");
		click(bar, "删除");
		// Confirming in the dialog deletes the checked files from disk and from the list.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除");
		List<String> left = Arrays.asList(dir.list());
		// The order of dir.list() is unspecified, but only one name remains, so the comparison
		// holds.
		assertEquals(Arrays.asList("c.doc"), left);
		assertEquals(1, list.getCount());
		// Once the delete is done, the bar is hidden again.
		assertEquals(View.GONE, bar.getVisibility());
	}
}
