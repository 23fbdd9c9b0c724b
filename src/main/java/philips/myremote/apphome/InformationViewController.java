package philips.myremote.apphome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import philips.myremote.MRApplication;
import philips.myremote.apphome.InformationXMLParser.Item;
import philips.myremote.base.BaseFragment;
import philips.myremote.utils.TLog;
import philips.myremote.utils.UITools;
import philips.oneremote.R;

public class InformationViewController extends BaseFragment {

	private static final String LOG = InformationViewController.class.getSimpleName();
	/**
	 * Values for SUBVIEW_TO_SHOW: null or "main" in any letter case opens the top menu, and any
	 * other value is looked up as an item id.
	 */
	public static final String INFORMATION_VIEW_MAIN = "main";
	public static final String INFORMATION_VIEW_SIMPLYSHARE = "simplyshare";
	public static final String INFORMATION_VIEW_CONTROL = "control";
	public static final String INFORMATION_VIEW_NETTV = "simplyshare";

	/**
	 * Key read from the hosting activity's intent extras when it has any, otherwise from the
	 * fragment arguments set by newInstance.
	 */
	public static final String SUBVIEW_TO_SHOW = "informationViewToShow";

	private InformationXMLParser infoParser;

	LinearLayout mainLayout;
	RelativeLayout homeButtonLayout;
	RelativeLayout backButtonLayout;
	WebView webView;
	/**
	 * currentItem is the item whose page or submenu is showing; currentLevel counts button clicks
	 * not yet undone by back; goBackInHistory is true while the shown page was reached through an
	 * in-page link.
	 */
	InformationXMLParser.Item currentItem;
	int currentLevel;
	boolean goBackInHistory;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TLog.i(LOG, "onCreateView");
		return inflater.inflate(R.layout.information_view, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		String informationViewToShow;
		super.onActivityCreated(savedInstanceState);

		TLog.i(LOG, "onActivityCreated");

		mainLayout = (LinearLayout) findViewById(R.id.start_linear_layout_view);
		homeButtonLayout = (RelativeLayout) findViewById(R.id.home_button);
		backButtonLayout = (RelativeLayout) findViewById(R.id.back_button);

		// The WebView is created once here and reused: layout rebuilds detach it with
		// removeAllViews, and openHtml attaches it again.
		webView = new WebView(getApplicationContext());
		mainLayout.addView(webView, 0);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setPadding(0, 0, 0, 0);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(mWebClient);

		// Parsing runs synchronously, and the resource must yield at least one top-level item
		// because get(0) is read right after.
		infoParser  = new InformationXMLParser();
		readAndParseUIFile(getResources().openRawResource(R.raw.information));

		currentItem = infoParser.getItemsList().get(0);
		currentLevel = 0;
		goBackInHistory = false;

		// Any extras on the intent select the intent as the source, even without SUBVIEW_TO_SHOW;
		// that key is then null and the main layout is shown.
		boolean wasStartedWithinDedicatedWrapper = (getIntent().getExtras() != null) ? true : false;
		if (wasStartedWithinDedicatedWrapper) {
			informationViewToShow = getIntent().getExtras().getString(SUBVIEW_TO_SHOW);
		} else {
			informationViewToShow = getArguments().getString(SUBVIEW_TO_SHOW);
		}

		// Example: "Main" lowercases to "main" and draws the top menu, while "control" is searched
		// as an id; an id that is not found gives null, and openView's catch falls back to the
		// main layout.
		if (informationViewToShow == null || informationViewToShow.toLowerCase().equals(INFORMATION_VIEW_MAIN)) {
			prepateMainLayout();
		} else {
			Item viewToShow = searchAllChildren(infoParser.getItemsList(), 0, informationViewToShow);
			openView(viewToShow);
		}
	}


	@Override
	public void onDestroyView() {
		super.onDestroyView();
		TLog.i(LOG, "onDestroyView");
		// The fragment created this WebView itself, so it releases it together with the view.
		webView.destroy();
	}

	private void readAndParseUIFile(InputStream openRawResource) {
		StringBuilder parsedXmlString = readUIFile(openRawResource);
		infoParser.parse(parsedXmlString.toString(), MRApplication.IS_PHONE);
	}

	/**
	 * Lines are appended without line separators. On an IOException part-way through, the text
	 * read so far is returned, and the stream is closed in every case.
	 */
	public StringBuilder readUIFile(InputStream inputStream) {
		StringBuilder xmString = null;
		try {
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			xmString = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				xmString.append(line);
			}
		} catch (FileNotFoundException e) {
			TLog.w(LOG, "FileNotFoundException:" + e.getMessage());
		} catch (IOException e) {
			TLog.w(LOG, "IOException:" + e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				TLog.w(LOG, "IOException:" + e.getMessage());
			}
		}
		return xmString;
	}

	/**
	 * Draws the top-level items, then overrides the bar buttons set by prepareLayout: phones show
	 * back, other devices show home.
	 */
	private void prepateMainLayout() {
		mainLayout.removeAllViews();
		prepareLayout(infoParser.getItemsList());
		if (MRApplication.IS_PHONE) {
			homeButtonLayout.setVisibility(View.GONE);
			backButtonLayout.setVisibility(View.VISIBLE);
		} else {
			homeButtonLayout.setVisibility(View.VISIBLE);
			backButtonLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Items without a url become headers and end the current run of buttons. Items with a url form
	 * one run: top, then middle, and single or bottom when nothing follows in the list. hasNext
	 * looks at any remaining item, header or not. Each item's children are then drawn as their own
	 * group, so only two levels appear per screen. Example: children [a, b, c] give top,
	 * separator, middle, separator, bottom; children [a] give a single button.
	 */
	public void prepareLayout(List<Item> itemsList) {
		boolean buttonCreatedNotNested= false;
		Iterator<Item> iter = itemsList.iterator();
		while (iter.hasNext()) {
			boolean buttonsCreated = false;
			Item topItem = iter.next();
			if (topItem.url == null) { /*Item without url: section header*/
				buttonCreatedNotNested = false;
				createAndAddTextView(topItem);
			} else {
				/*Item with url: shown as an information button*/
				if (!buttonCreatedNotNested) {
					if (iter.hasNext()){
						createAndAddTopButton(topItem);
					}else { /*If there is no more items to add a button, add only one button*/
						createAndAddSingleButton(topItem);
					}
				} else {
					//Middle button
					if (iter.hasNext()) {
						createAndAddMiddleButton(topItem);
					} else { /*If there is no more items to add a button, add a Bottom one*/
						createAndAddBottomButton(topItem);
					}
				}
				buttonCreatedNotNested = true;
				if (iter.hasNext()) {
					createAndAddMiddleSeparator();
				}
			}
			/*Parse the nested level*/
			Iterator<Item> siter = topItem.children.iterator();
			while (siter.hasNext()) {
				Item item = siter.next();
				if (!buttonsCreated) {
					if (siter.hasNext()) {
						createAndAddTopButton(item);
					} else { /*If there is no more items to add a button, add only one button*/
						createAndAddSingleButton(item);
					}
				} else {
					//Middle button
					if (siter.hasNext()) {
						 createAndAddMiddleButton(item);
					} else { /*If there is no more items to add a button, add a Bottom one*/
						createAndAddBottomButton(item);
					}
				}
				/*More children follow: put a separator between the buttons*/
				if (siter.hasNext()){
					createAndAddMiddleSeparator();
				}
				buttonsCreated = true;
			}
		}
		// Every rebuilt list ends with back shown, home hidden and 10px padding; prepateMainLayout
		// changes the buttons again afterwards on non-phones.
		homeButtonLayout.setVisibility(View.GONE);
		backButtonLayout.setVisibility(View.VISIBLE);
		mainLayout.setPadding(10, 10, 10, 10);
	}

	/**
	 * Drawn one level down: the clicked item's title becomes a header above its children.
	 */
	private void prepareNextLayout(Item clickedItem) {
		mainLayout.removeAllViews();
		createAndAddTextView(clickedItem);
		prepareLayout(clickedItem.children);
	}

	/**
	 * The parent is found by title, not id, so the first match in depth-first order wins. A
	 * top-level item reports the first top-level item as its parent, because getParentItem is
	 * seeded with it.
	 */
	private void preparePrevLayout(Item clickedItem) {
		mainLayout.removeAllViews();
		Item parentItem = getParentItem(infoParser.getItemsList(), infoParser.getItemsList().get(0), clickedItem.title);
		prepareLayout(parentItem.children);
	}

	/**
	 * The item id goes on the text view's tag, which onInformationButtonClick reads back to find
	 * the item; backgroundId selects the button's top, middle, bottom or single shape.
	 */
	private void createAndAddButton(Item item, int backgroundId) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.information_button, null);
		TextView tv = (TextView) view.findViewById(R.id.button_text);
		ImageView backgroundImage = (ImageView)view.findViewById(R.id.info_button_background);

		backgroundImage.setImageResource(backgroundId);
		tv.setText(item.title);
		tv.setTag(item.id);
		mainLayout.addView(view);
	}

	private void createAndAddSingleButton(Item item) {
		createAndAddButton(item, R.drawable.big_single_normalx);
	}

	private void createAndAddMiddleButton(Item item) {
		createAndAddButton(item, R.drawable.big_middle_normalx);
	}

	private void createAndAddBottomButton(Item item) {
		createAndAddButton(item, R.drawable.big_bottom_normalx);
	}

	private void createAndAddTopButton(Item item) {
		createAndAddButton(item, R.drawable.big_top_normalx);
	}

	/**
	 * Section header: 16sp text with a 9dp top padding to space it from the group above.
	 */
	private void createAndAddTextView(Item item) {
		TextView tv = new TextView(getActivity());
		tv.setText(item.title);
		tv.setTextColor(getResources().getColor(R.color.menu_text_color));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv.setTag(item.id);
		tv.setPadding(
				tv.getPaddingLeft(), UITools.convertDipToPx(getActivity(), 9),
				tv.getPaddingRight(), tv.getPaddingBottom());
		mainLayout.addView(tv);
	}
	private void createAndAddMiddleSeparator() {
		ImageView bottomSeparator = new ImageView(getActivity());
		bottomSeparator.setVisibility(View.VISIBLE);
		bottomSeparator.setImageResource(R.drawable.middle_separator);
		mainLayout.addView(bottomSeparator);
	}

	/**
	 * Receives the inflated button view, for example forwarded by the wrapper activity.
	 * currentLevel is raised before the lookup so the back handler counts this step.
	 */
	public void onInformationButtonClick(View v) {
		currentLevel++;
		TLog.i(LOG, "onInformationButtonClick");
		TextView textView = (TextView) v.findViewById(R.id.button_text);
		Item clickedItem = searchAllChildren(infoParser.getItemsList(), 0, (String) textView.getTag());
		openView(clickedItem);
	}

	/**
	 * A url takes priority over children, and an item with neither changes nothing. A null item,
	 * such as an id that was not found, throws a NullPointerException that is caught and leads
	 * back to the main layout.
	 */
	private void openView(Item item) {
		try {
			if (item.url != null) {
				currentItem = item;
				openHtml(item.url);
			} else if (item.children.size() > 0) {// Open children layout only if item has children
				currentItem = item;
				prepareNextLayout(item);
				goBackInHistory = false;
			}
		} catch (NullPointerException e) {
			TLog.w(LOG, "NullPointerException:" + e.getMessage());
			prepateMainLayout();
			goBackInHistory = false;
		}
	}

	private void openHtml(String url) {
		mainLayout.removeAllViews();
		homeButtonLayout.setVisibility(View.GONE);
		backButtonLayout.setVisibility(View.VISIBLE);
		webView.clearView();
		webView.loadUrl("file:///android_asset/" + url);
		mainLayout.setPadding(0, 0, 0, 0);
		mainLayout.addView(webView);
	}

	private final WebViewClient mWebClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (url.toString().contains("philips://information/")) {
				Pattern p = Pattern.compile("\\w+$");
				Matcher m = p.matcher(url.toString());
				if (m.find()) {
					Item viewToShow = searchAllChildren(infoParser.getItemsList(), 0, m.group());
					// Set before openView so that back first tries WebView history; openView
					// clears it again if the target is a submenu. Links leave currentLevel
					// unchanged.
					goBackInHistory = true;
					openView(viewToShow);
				}
			} else {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			return true;
		}
	};

	/**
	 * Order of choices: WebView history when flagged, then level 1 back to the main menu, level 0
	 * to the base handler, and deeper levels to the parent's children. Example: a section click
	 * (level 1), then a page click (level 2); back draws the section's children (level 1), back
	 * again draws the main menu (level 0), and the next back leaves.
	 */
	@Override
	public void onBackButtonPressed(View v) {

		webView.clearView();
		if (goBackInHistory && webView.canGoBack()) {
			goBackInHistory = false;
			webView.goBack();
		} else {
			if (currentLevel == 1) {
				prepateMainLayout();
			} else if (currentLevel == 0) {
				super.onBackButtonPressed(v);
				return;
			} else {
				// The parent is looked up before currentItem is replaced, because
				// preparePrevLayout also needs the old item's title.
				Item parentItem = getParentItem(infoParser.getItemsList(), infoParser.getItemsList().get(0), currentItem.title);
				preparePrevLayout(currentItem);
				currentItem = parentItem;
			}
			currentLevel--;
		}
	}

	/**
	 * Depth-first, pre-order search by id that returns the first match or null; every item visited
	 * must have an id. startLevelSearch is only passed down the recursion.
	 */
	public Item searchAllChildren(List<Item> itemList, int startLevelSearch, String id) {
		Iterator<Item> iter = itemList.iterator();
		Item child;
		while (iter.hasNext()) {
			child = iter.next();
			if (child.id.equals(id)) {
				return child;
			}
			if (child.children.size() > 0) {
				Item item = searchAllChildren(child.children, startLevelSearch + 1, id);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search by title that returns the owner of the list holding the match; the caller
	 * supplies the owner of the top-level list.
	 */
	public Item getParentItem(List<Item> itemList, Item parent, String itemTitle) {
		Iterator<Item> iter = itemList.iterator();
		Item child;
		Item parentItem = parent;
		while (iter.hasNext()) {
			child = iter.next();
			if (child.title.equals(itemTitle)) {
				return parentItem;
			}
			if (child.children.size() > 0) {
				Item item = getParentItem(child.children, child, itemTitle);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	/**
	 * The id is stored in the arguments, which onActivityCreated reads when the hosting intent has
	 * no extras.
	 */
	public static InformationViewController newInstance(String subviewId) {

		Bundle args = new Bundle();
		TLog.i(LOG, "newInstance");
		args.putString(SUBVIEW_TO_SHOW, subviewId);
		InformationViewController frag = new InformationViewController();
		frag.setArguments(args);
		return frag;
	}

}
