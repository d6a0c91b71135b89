/*
 * Clickable text span that opens a detail view inside its host activity when tapped. A nonzero
 * person id shows a PersonDescriptionFragement, and otherwise a nonzero session id shows a
 * SessionEventListFragment. The container is picked from the exact class of the host: agenda,
 * speakers or search. Each constructor fills one kind of target, and the span text is kept only
 * for its getter and setter.
 */
package pl.bramevex.myconf.common;

import android.text.style.ClickableSpan;
import android.view.View;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.fragments.PersonDescriptionFragement;
import pl.bramevex.myconf.fragments.SessionEventListFragment;

public class InternalURLSpan extends ClickableSpan {

	/**
	 * Host activity; it must also implement FragmentSwitcher for clicks to have any effect.
	 */
	private SherlockFragmentActivityMy ctx;
	private String clickedSpan;
	private int clickedPersonId;
	private int clickedSessionId;
	
	public int getClickedPersonId() {
		return clickedPersonId;
	}

	public void setClickedPersonId(int clickedPersonId) {
		this.clickedPersonId = clickedPersonId;
	}

	public String getClickedSpan() {
		return clickedSpan;
	}

	public void setClickedSpan(String clickedSpan) {
		this.clickedSpan = clickedSpan;
	}

	public int getClickedSessionId() {
		return clickedSessionId;
	}

	public void setClickedSessionId(int clickedSessionId) {
		this.clickedSessionId = clickedSessionId;
	}

	@Override
	public void onClick(View widget) {
		
		// A host that is not a FragmentSwitcher makes the click a no-op.
		if(ctx instanceof FragmentSwitcher) {
			// Exact class-name equality: a subclass of one of the three activities matches no
			// branch, so nothing happens.
			String clazz = ctx.getClass().getName();
			// Zero means unset. The person id is checked first, so a span given both ids opens the
			// person; with neither set, nothing happens.
			if(getClickedPersonId() != 0) {
				
				// link to person
				if(clazz.equals(AgendaSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(android.R.id.tabcontent,
							PersonDescriptionFragement.newInstance(clickedPersonId, null, null, android.R.id.tabcontent), 0,
							"Child");
				} else if(clazz.equals(SpeakersSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(R.id.speakers_detail_fragment,
							PersonDescriptionFragement.newInstance(clickedPersonId, null, null, R.id.speakers_detail_fragment), 0,
							"Child");
				} else if(clazz.equals(SearchSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(R.id.search_detail_fragment,
							PersonDescriptionFragement.newInstance(clickedPersonId, null, null, R.id.search_detail_fragment), 0,
							"Child");
				}
			} else if(getClickedSessionId() != 0) {
				
				// link to session
				if(clazz.equals(AgendaSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(R.id.agenda_days_fragment,
							SessionEventListFragment.newInstance(clickedSessionId, R.id.agenda_days_fragment), 0,
							"Child");
				} else if(clazz.equals(SpeakersSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(R.id.speakers_detail_fragment,
							SessionEventListFragment.newInstance(clickedSessionId, R.id.speakers_detail_fragment), 0,
							"Child");
				} else if(clazz.equals(SearchSherlockFragmentActivity.class.getName())) {
					((FragmentSwitcher)ctx).switchFragment(R.id.search_detail_fragment,
							SessionEventListFragment.newInstance(clickedSessionId, R.id.search_detail_fragment), 0,
							"Child");
				}
			}
		}
		
	}

	/**
	 * Plain span with no target; both ids stay 0, so clicks do nothing.
	 */
	public InternalURLSpan(SherlockFragmentActivityMy ctx, String clickedSpan) {
		super();
		this.clickedSpan = clickedSpan;
		this.ctx = ctx;
	}
	
	/**
	 * Person link; the argument order (int first) separates it from the session constructor.
	 */
	public InternalURLSpan(int clickedPersonId, SherlockFragmentActivityMy ctx, String clickedSpan) {
		super();
		this.clickedPersonId = clickedPersonId;
		this.clickedSpan = clickedSpan;
		this.ctx = ctx;
	}
	
	/**
	 * Session link; the session id comes second to keep this signature distinct.
	 */
	public InternalURLSpan(String clickedSpan, int clickedSessionId, SherlockFragmentActivityMy ctx) {
		super();
		this.clickedSessionId = clickedSessionId;
		this.clickedSpan = clickedSpan;
		this.ctx = ctx;
	}
	
}
