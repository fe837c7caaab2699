/*
 * Shows the free-text answers to one poll question as a vertical list under a title bar tinted
 * with the group's palette color. onCreate reads the arguments set by either factory; only
 * newInstanceWithList supplies answers, which are copied into options. onCreateView builds the
 * title bar and a header holding the question title, then backs a ParallaxRecyclerAdapter with
 * options; its delegate binds each string into one row. The left title button hands control to the
 * PollResultBackListener.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppConfig;
import app.util.DisplayUtils;
import com.lorsatix.mthink.hywu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.recycler.parallax.ParallaxRecyclerAdapter;

import java.util.ArrayList;

public class PollResultSubjectiveFragment extends ChatBaseFragment
{
	private PollResultBackListener backListener = null;
	private Activity activity = null;
	private LayoutInflater layoutInflater = null;
	private LinearLayoutManager layoutManager = null;
	private TextView titleText = null;
	private Button leftButton = null;
	private Button rightButton = null;
	private RecyclerView recyclerView = null;
	private ParallaxRecyclerAdapter<String> parallaxAdapter = null;
	/**
	 * Answer strings shown as rows; filled only in onCreate and indexed directly by the adapter
	 * delegate.
	 */
	private ArrayList<String> options = new ArrayList<String>();
	private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
	private String groupId = null;
	private String pollId = null;
	private String questTitle = null;
	/**
	 * Stays 0 for fragments made by newInstanceWithList, which sets no question id.
	 */
	private int questId = 0;
	
	public interface PollResultBackListener
	{
		void onBack(PollResultSubjectiveFragment frag);
	}
	
	/**
	 * Holds the text view of one answer row; the delegate casts every holder to this type, which
	 * works because onCreateViewHolder creates nothing else.
	 */
	private static class PollSubjectiveViewHolder extends RecyclerView.ViewHolder
	{
		public TextView contentText = null;
		
		public PollSubjectiveViewHolder(View view)
		{
			super(view);
			
			contentText = (TextView)ViewFinder.findChildView(view, R.id.content_text);
		}
	}
	
	/**
	 * Passes a question id but no answer list, so options stays empty for fragments made here.
	 */
	public static PollResultSubjectiveFragment newInstance(String groupId, String pollId, String title, int questionId)
	{
		Bundle extras = new Bundle();
		extras.putString("tttalk_fragment_group_id", groupId);
		extras.putString("tttalk_fragment_poll_id", pollId);
		extras.putString("tttalk_fragment_poll_quest_title", title);
		extras.putInt("tttalk_fragment_poll_quest_id", questionId);
		
		PollResultSubjectiveFragment fragment = new PollResultSubjectiveFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
	/**
	 * Passes the answers themselves; the question id argument is left unset.
	 */
	public static PollResultSubjectiveFragment newInstanceWithList(String groupId, String pollId, String title, ArrayList<String> list)
	{
		Bundle extras = new Bundle();
		extras.putString("tttalk_fragment_group_id", groupId);
		extras.putString("tttalk_fragment_poll_id", pollId);
		extras.putString("tttalk_fragment_poll_quest_title", title);
		extras.putStringArrayList("tttalk_fragment_poll_quest_list", list);
		
		PollResultSubjectiveFragment fragment = new PollResultSubjectiveFragment();
		fragment.setArguments(extras);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		Bundle extras = getArguments();
		groupId = extras.getString("tttalk_fragment_group_id");
		pollId = extras.getString("tttalk_fragment_poll_id");
		questTitle = extras.getString("tttalk_fragment_poll_quest_title");
		questId = extras.getInt("tttalk_fragment_poll_quest_id");
		ArrayList<String> list = extras.getStringArrayList("tttalk_fragment_poll_quest_list");
		// A null or empty list leaves options empty, so the list shows no rows.
		if(list != null && !list.isEmpty())
			options.addAll(list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Resources resources = getResources();
		View view = inflater.inflate(R.layout.poll_result_subjective_fragment, container, false);
		layoutInflater = inflater;
		layoutManager = new LinearLayoutManager(activity);
		
		View titleLayout = ViewFinder.findChildView(view, R.id.layout_title);
		titleText = (TextView)ViewFinder.findChildView(titleLayout, R.id.title_title_text);
		leftButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_left_button);
		rightButton = (Button)ViewFinder.findChildView(titleLayout, R.id.title_right_button);
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setOnClickListener(backClickListener);
		titleText.setText(R.string.poll_title);
		
		TTTalkContent.GroupInfo groupInfo = null;
		// The group is looked up only for a non-empty id; with no id or no stored group, the title
		// background keeps its layout color.
		if(!TextUtils.isEmpty(groupId))
			groupInfo = contentStore.getGroupInfo(groupId);
		if(groupInfo != null)
		{
			ViewFinder.findChildView(titleLayout, R.id.title_background).setBackgroundColor(AppConfig.paletteColor(groupInfo.color));
		}
		
		TextView headerView = new TextView(activity);
		headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		// Padding is 15dp on the left and 10dp on the top, right and bottom, converted to pixels.
		headerView.setPadding(DisplayUtils.dpToPx(15)
				, DisplayUtils.dpToPx(10)
				, DisplayUtils.dpToPx(10)
				, DisplayUtils.dpToPx(10));
		headerView.setBackgroundResource(R.color.item_section_background_color);
		headerView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		headerView.setTextColor(resources.getColor(R.color.item_text_color));
		headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		headerView.setTypeface(headerView.getTypeface(), Typeface.NORMAL);
		headerView.setText(questTitle);
		
		recyclerView = (RecyclerView)ViewFinder.findChildView(view, R.id.recycler_view);
		recyclerView.setLayoutManager(layoutManager);
		
		// The adapter is built over the options list, and the delegate also reads items and the
		// count from options.
		parallaxAdapter = new ParallaxRecyclerAdapter<String>(recyclerView, options);
		// The header is attached with the header flag set to false; whether it shows is up to
		// ParallaxRecyclerAdapter.
		parallaxAdapter.setHeaderEnabled(false);
		parallaxAdapter.setHeaderView(headerView);
		parallaxAdapter.setAdapterDelegate(adapterCallbacks);
		recyclerView.setAdapter(parallaxAdapter);
		return view;
	}

	@Override
	public int getInvalidId()
	{
		return 28;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void setBackListener(PollResultBackListener listener)
	{
		this.backListener = listener;
	}
	
	private ParallaxRecyclerAdapter.AdapterDelegate adapterCallbacks = new ParallaxRecyclerAdapter.AdapterDelegate()
	{
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position)
		{
			PollSubjectiveViewHolder subjectiveViewHolder = (PollSubjectiveViewHolder)viewholder;
			subjectiveViewHolder.contentText.setText(options.get(position));
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflating with a null parent means the row root's layout_ attributes from XML are
			// not applied.
			return new PollSubjectiveViewHolder(layoutInflater.inflate(R.layout.item_list_poll_subjective, null));
		}

		@Override
		public int getItemCount()
		{
			return options.size();
		}
	};
	
	private View.OnClickListener backClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			// Without a listener, the back button does nothing.
			if(backListener != null)
				backListener.onBack(PollResultSubjectiveFragment.this);
		}
	};
}
