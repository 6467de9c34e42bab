/*
 * Robolectric tests of the survey list and the survey form, run against the office server from
 * OfficeTest. openList logs in and builds the list. openRow clicks a row and builds the form from
 * the intent the list started, waiting until three questions are laid out. submit opens the
 * top-right popup and presses its submit entry. The tests check which surveys each tab lists, what
 * answers the server stores, how an answered survey reopens and that an incomplete form is
 * refused.
 */
package com.bribetor.androidnma.activitypl.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SurveyTest extends OfficeTest {

	/**
	 * Set by openList and read by listShows and openRow, so openList must run first in every test.
	 */
	private SurveyListActivity list;

	/** Logs in as admin and opens the survey list as the office screen will (a plain intent). */
	private void openList() {
		login("admin", "Admin@2024");
		list = Robolectric.buildActivity(SurveyListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SurveyListActivity.class)).setup().get();
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and opens the survey with the intent the list builds. */
	private SurveyViewActivity openRow(String text) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Only rows currently laid out as children are searched, and every row showing the text is
		// clicked.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (shows(row, text)) {
				int pos = lv.getPositionForView(row);
				lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
			}
		}
		// peekNextStartedActivity leaves the intent queued, so a later getNextStartedActivity can
		// return it when the result is delivered back to the list.
		SurveyViewActivity view = Robolectric.buildActivity(SurveyViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		// The form counts as loaded once its question layout holds three children, one for each
		// question of this survey.
		waitFor(() -> ((ViewGroup) view.findViewById(R.id.survey_sub_linerLayout)).getChildCount() == 3);
		return view;
	}

	private void submit(SurveyViewActivity view) {
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		// The submit entry sits in a popup window opened by the top-right button, not in the
		// activity's own views.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.survey_list_ll_submit).performClick();
	}

	@Test
	public void listsMySurveysThenThoseOpenToMe() {
		openList();
		waitFor(() -> listShows("年度培训需求调查"));
		assertFalse(listShows("职工食堂满意度调查"));
		// btn_sended switches to the second tab. There the first tab's survey is gone, and the
		// other survey shows its sender in brackets and its answer count.
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> listShows("职工食堂满意度调查(张伟)"));
		assertTrue(listShows("0人已答"));
		assertFalse(listShows("年度培训需求调查"));
	}

	@Test
	public void answersEveryKindOfQuestionAndTheServerCountsIt() {
		openList();
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> listShows("职工食堂满意度调查"));
		SurveyViewActivity view = openRow("职工食堂满意度调查");
		View questions = view.findViewById(R.id.survey_sub_linerLayout);
		// Choices are clicked by their label text: one choice for the first question and two for
		// the second. The text answer goes into the first child of editText_ll.
		click(questions, "2.一般");
		click(questions, "1.面食");
		click(questions, "3.水果");
		((EditText) ((ViewGroup) view.findViewById(R.id.editText_ll)).getChildAt(0)).setText("希望多些蔬菜");
		submit(view);
		waitFor(view::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

		// Answers are keyed by question id, and every stored answer must belong to user 10001. A
		// multiple choice is stored as the chosen numbers joined by commas, so choices 1 and 3
		// give "1,3".
		Map<String, Object> answers = new HashMap<String, Object>();
		for (Map<String, Object> a : server.records("surveyAnswer")) {
			assertEquals("10001", a.get("USER_ID"));
			answers.put((String) a.get("QUESTION_ID"), a.get("ANSWER"));
		}
		assertEquals("2", answers.get("31001"));
		assertEquals("1,3", answers.get("31002"));
		assertEquals("希望多些蔬菜", answers.get("31003"));

		// Delivers RESULT_OK for the intent the list started, after which the list must show the
		// raised answer count.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
		waitFor(() -> listShows("1人已答"));
		// opened again, the survey shows my answers and can no longer be changed
		SurveyViewActivity again = openRow("职工食堂满意度调查");
		// Looks up the choice picked earlier by its numeric view id 2. Reopened, that choice is
		// checked but disabled, and the text answer is shown as stored.
		RadioButton chosen = (RadioButton) again.findViewById(2);
		assertTrue(chosen.isChecked());
		assertFalse(chosen.isEnabled());
		assertEquals("希望多些蔬菜", ((TextView) ((ViewGroup) again.findViewById(R.id.editText_ll)).getChildAt(0)).getText().toString());
	}

	@Test
	public void unansweredQuestionIsRefusedWithTheCodesMessage() {
		openList();
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> listShows("职工食堂满意度调查"));
		SurveyViewActivity view = openRow("职工食堂满意度调查");
		click(view.findViewById(R.id.survey_sub_linerLayout), "1.满意");
		submit(view);
		// The form's toast uses a custom view, so its text is read from common_toast_tv.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.common_toast_tv);
		assertEquals("您还有未完成的题目!", toast.getText().toString());
		// Only one of the three questions is answered, so the form stays open and no answer
		// reaches the server.
		assertFalse(view.isFinishing());
		assertTrue(server.records("surveyAnswer").isEmpty());
	}
}
