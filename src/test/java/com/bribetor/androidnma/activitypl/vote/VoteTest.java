/*
 * Exercises the vote screens as admin: the list's tabs, opening a vote from a row, voting, the
 * limit on choices and deleting. The helpers copy the app's flow by hand. A row click makes the
 * list start VoteViewActivity, whose intent is peeked from the list's shadow and built, and the
 * vote button opens a popup whose item sends the vote. Outcomes are checked both on screen and in
 * the inherited server's records.
 */
package com.bribetor.androidnma.activitypl.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.OfficeTest;
import com.bribetor.androidnma.activitypl.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class VoteTest extends OfficeTest {

	/**
	 * The list screen set up by openList. openRow and listShows read from it, so openList must run
	 * first.
	 */
	private VoteListActivity list;

	/** Logs in as admin and opens the vote list as the office screen will (a plain intent). */
	private void openList() {
		login("admin", "Admin@2024");
		list = Robolectric.buildActivity(VoteListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VoteListActivity.class)).setup().get();
	}

	private boolean listShows(String text) {
		return shows(list.findViewById(android.R.id.list), text);
	}

	/** Clicks the row showing the text and opens the vote with the intent the list builds. */
	private VoteViewActivity openRow(String text) {
		// Waits until the row is rendered, then clicks each visible child showing the text,
		// passing its adapter position and id 0.
		waitFor(() -> listShows(text));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (shows(lv.getChildAt(i), text)) {
				lv.performItemClick(lv.getChildAt(i), lv.getPositionForView(lv.getChildAt(i)), 0);
			}
		}
		// Peeked, not taken, so a later receiveResult can still pair the list's request with the
		// vote screen's result.
		VoteViewActivity view = Robolectric.buildActivity(VoteViewActivity.class,
				shadowOf(list).peekNextStartedActivity()).setup().get();
		// The options load in the background; the vote is ready once the option container has any
		// child.
		waitFor(() -> ((ViewGroup) view.findViewById(R.id.vote_sub_linerLayout)).getChildCount() > 0);
		return view;
	}

	/** The option row with the title. */
	private static View option(VoteViewActivity view, String title) {
		ViewGroup rows = (ViewGroup) view.findViewById(R.id.vote_sub_linerLayout);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (shows(rows.getChildAt(i), title)) {
				return rows.getChildAt(i);
			}
		}
		// null when no row shows the title, in which case count and the tests fail on it.
		return null;
	}

	private static String count(VoteViewActivity view, String title) {
		return ((TextView) option(view, title).findViewById(R.id.vote_img_num)).getText().toString();
	}

	private static void vote(VoteViewActivity view) {
		// The top-right button opens a popup, and its vote item is what submits.
		view.findViewById(R.id.common_top_panel_right_btn).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.vote_list_ll_vote).performClick();
	}

	private Map<String, Object> vote(String id) {
		// The stored vote with the id, or null once it has been deleted.
		return server.records("vote").stream().filter(v -> id.equals(v.get("VOTE_ID"))).findAny().orElse(null);
	}

	/**
	 * The default tab lists the running vote but not the ended one, and the sent tab is empty for
	 * admin. The ended tab shows the ended vote with its starter and voter count, shows the
	 * running one too, and leaves out the vote admin cannot see.
	 */
	@Test
	public void listsTheVotesIStartedTookPartInAndCanSee() {
		openList();
		waitFor(() -> listShows("团建活动地点"));
		assertFalse(listShows("年会节目投票"));
		list.findViewById(R.id.btn_sended).performClick();
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
		list.findViewById(R.id.btn_end).performClick();
		waitFor(() -> listShows("年会节目投票"));
		assertTrue(listShows("张伟 发起, 3人已投"));
		assertTrue(listShows("团建活动地点"));
		assertFalse(listShows("信息中心值班安排"));
	}

	/**
	 * The counts start at 2 and 1. Choosing the second option and voting makes them 2 and 2. On
	 * reopening, that radio is checked and disabled, and its bar shows 50 because 2 of 4 votes is
	 * half.
	 */
	@Test
	public void votingChangesTheCounts() {
		openList();
		list.findViewById(R.id.btn_end).performClick();
		VoteViewActivity view = openRow("年会节目投票");
		assertEquals("2", count(view, "合唱"));
		assertEquals("1", count(view, "小品"));
		option(view, "小品").findViewById(R.id.vote_img_radio).performClick();
		vote(view);
		waitFor(view::isFinishing);
		assertEquals("投票成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());

		VoteViewActivity again = openRow("年会节目投票");
		assertEquals("2", count(again, "合唱"));
		assertEquals("2", count(again, "小品"));
		CompoundButton mine = (CompoundButton) option(again, "小品").findViewById(R.id.vote_img_radio);
		assertTrue(mine.isChecked());
		assertFalse(mine.isEnabled());
		assertEquals(50, ((ProgressBar) option(again, "小品").findViewById(R.id.ProgressBarRadio)).getProgress());
	}

	/**
	 * Three boxes are ticked against a limit of two. The screen refuses with a toast before
	 * sending, so the results stay at 3 records.
	 */
	@Test
	public void moreChoicesThanAllowedAreNotSent() {
		openList();
		VoteViewActivity view = openRow("团建活动地点");
		assertEquals("最多可投2项", ((TextView) view.findViewById(R.id.vote_opt)).getText().toString());
		for (String place : new String[] { "紫金山", "玄武湖", "汤山" }) {
			option(view, place).findViewById(R.id.vote_img_check).performClick();
		}
		vote(view);
		assertEquals("超出最大的可投票项数！", toast());
		assertEquals(3, server.records("voteResult").size());
	}

	@Test
	public void deletesAVoteOfMine() {
		openList();
		VoteViewActivity view = openRow("团建活动地点");
		view.findViewById(R.id.vote_view_del).performClick();
		waitFor(view::isFinishing);
		assertEquals("删除成功", toast());
		assertNull(vote("32002"));
		// The intent peeked in openRow is taken here to pair the list's request with the vote
		// screen's result code, which makes the list reload and end up empty.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(view).getResultCode(), null);
		waitFor(() -> list.findViewById(R.id.listview_nodata).getVisibility() == View.VISIBLE);
	}

	@Test
	public void deletingAnotherUsersVoteIsRefused() {
		openList();
		list.findViewById(R.id.btn_end).performClick();
		VoteViewActivity view = openRow("年会节目投票");
		view.findViewById(R.id.vote_view_del).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("只能删除自己发起的投票", toast());
		assertFalse(view.isFinishing());
		assertNotNull(vote("32001"));
	}
}
