/*
 * Runs a handwriting screen where the user writes characters on a FingerView and a FingerShowView
 * arranges the captured bitmaps into lines, with space, newline, undo and clear actions. A
 * broadcast receiver for the action "handwrite" keeps the two views in step. A "new" target copies
 * the finger view's bitmap list into the show view, and a "full" target locks the pad until a
 * later "new" finds the list no larger than it was. Paint and font panels set the stroke width in
 * dp and the number of lines. Saving waits 300 ms, then returns the show view's handwriting path
 * and the item id to the caller.
 */
package com.bribetor.components.handwrite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.R;
import com.bribetor.androidnma.client.DocClient;

public class HwActivity extends BaseActivity
{

	/**
	 * Taken from the "itemId" extra and handed back to the caller as "id" on save.
	 */
	private String itemId = "";
	private String objectId = "";
	private FingerView fingerView;
	private FingerShowView showView;
	private View paintSet, fontSet;
	private TextView nowrite;
	/**
	 * Size of the finger view's bitmap list when the last "full" broadcast arrived; starts at 0.
	 */
	private int writefull_num;
	private BroadcastReceiver receiver;
	private String handwritePath;
	private Intent intent;
	private DocClient docClient = new DocClient();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 1111 is handled: on RESULT_OK its "objectId" extra is stored, and any
		// other result leaves the field unchanged.
		switch (requestCode)
		{
			case 1111:
				if (resultCode == RESULT_OK)
				{
					objectId = data.getStringExtra("objectId");
				}
				break;
			default:
				break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hw);

		nowrite = (TextView) findViewById(R.id.text_nowrite);
		showView = (FingerShowView) findViewById(R.id.gameview);
		showView.setDir(getIntent().getStringExtra("dir"));
		showView.setBmpName(getIntent().getStringExtra("fileName"));
		itemId = getIntent().getStringExtra("itemId");
		fingerView = (FingerView) findViewById(R.id.fingerView);
		fingerView.clean();
		showView.clean();
		receiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{

				// Every "handwrite" broadcast must carry a "target" extra; values other than the
				// two handled here are ignored.
				if (intent.getStringExtra("target").equals("com.handwrite.new"))
				{
					showView.setDataBitmaps(fingerView.getDataBitmaps());
					// Writing is re-enabled only when the list is no larger than at the last
					// "full" signal: with full at 5 bitmaps, a list of 5 or fewer shows the pad
					// and enables the space key again.
					if (writefull_num >= fingerView.getDataBitmaps().size())
					{
						fingerView.setVisibility(View.VISIBLE);
						nowrite.setVisibility(View.GONE);
						findViewById(R.id.space).setEnabled(true);
					}

				}
				else if (intent.getStringExtra("target").equals("com.handwrite.full"))
				{
					// Records the count at which the pad filled, then hides the pad, shows the
					// no-write notice and disables the space key.
					writefull_num = fingerView.getDataBitmaps().size();
					fingerView.setVisibility(View.GONE);
					nowrite.setVisibility(View.VISIBLE);
					findViewById(R.id.space).setEnabled(false);
				}
			}
		};

		paintSet = findViewById(R.id.paint_set);
		fontSet = findViewById(R.id.font_set);
		// Registered here and unregistered in onDestroy; the filter matches only the action
		// "handwrite".
		registerReceiver(receiver, new IntentFilter("handwrite"));
		intent = getIntent();
		initCommonTopBar("签批意见");
		commonTopOptBtn.setText("保存");
		commonTopOptBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// Disabling the button stops repeat taps from queuing a second save during the 300
				// ms delay.
				v.setEnabled(false);
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						handwritePath = showView.getHandWritePath();
						// The launching intent itself is returned with the path and item id added;
						// -1 equals RESULT_OK.
						intent.putExtra("handwritePath", handwritePath);
						intent.putExtra("id", itemId);
						setResult(-1, intent);
						finish();
						Log.i("DemoActivity", "imgPath=" + handwritePath);
					}
				}, 300);
			}
		});
		setPanitFont();
	}

	public void setPaint(float paintSize)
	{
		// Converts the dp width to pixels before passing it on, then closes the paint panel.
		fingerView.setPaintSize(dip2px(paintSize));
		paintSet.setVisibility(View.GONE);
	}

	public void setfont(int textSize)
	{
		// The value is a line count applied to both views, and the shown content is cleared after
		// the count changes.
		fingerView.setmLineCount(textSize);
		showView.setLineCount(textSize);
		showView.clean();
		fontSet.setVisibility(View.GONE);
	}

	public int dip2px(float dpValue)
	{
		// Rounds to nearest: 20 dp at density 1.5 gives 30 + 0.5 = 30.5, cast to 30.
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	protected void onDestroy()
	{
		// Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void OnClick(View view)
	{
		switch (view.getId())
		{
			case R.id.withdraw:
				showView.withdraw();
				break;
			case R.id.del:
				showView.clean();
				break;
			case R.id.space:
				// space() runs on the view's queue 350 ms later rather than at once.
				showView.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						showView.space();
					}
				}, 350);

				break;
			case R.id.newline:
				showView.newline();
				break;
			case R.id.panit_size:
				setPaintSetVisibility();
				break;
			case R.id.font_size:
				setfontSetVisibility();
				break;
		}
	}

	/**
	 * Small, middle and big buttons give strokes of 12, 20 and 28 dp and line counts of 8, 6 and
	 * 4.
	 */
	public void setPanitFont()
	{
		findViewById(R.id.paint_min).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPaint(12);
			}
		});

		findViewById(R.id.paint_middle).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setPaint(20);
			}
		});

		findViewById(R.id.panit_big).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setPaint(28);
			}
		});

		findViewById(R.id.font_min).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setfont(8);
			}
		});

		findViewById(R.id.font_middle).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setfont(6);
			}
		});

		findViewById(R.id.font_big).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setfont(4);
			}
		});
	}

	public void setPaintSetVisibility()
	{
		// Only INVISIBLE counts as closed; from any other state, including GONE set by setPaint or
		// setfont, the panel becomes INVISIBLE. Opening one panel hides the other.
		if (paintSet.getVisibility() == View.INVISIBLE)
		{
			paintSet.setVisibility(View.VISIBLE);
			fontSet.setVisibility(View.INVISIBLE);
		}
		else
			paintSet.setVisibility(View.INVISIBLE);
	}

	public void setfontSetVisibility()
	{
		if (fontSet.getVisibility() == View.INVISIBLE)
		{
			fontSet.setVisibility(View.VISIBLE);
			paintSet.setVisibility(View.INVISIBLE);
		}
		else
			fontSet.setVisibility(View.INVISIBLE);
	}
}
