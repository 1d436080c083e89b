package com.meltevel.bluemote.mini;

/** Empty subclass of ButtonViewFragment that displays no buttons */
public class DummyListViewFragment extends ButtonViewFragment {
	/**
	 * Populates nothing, so this fragment never shows buttons.
	 */
	void PopulateList() {}
}
