/*
 * Builds a license screen with eleven text views, each showing a library name followed by a
 * license label. Only the label part is made a tappable link to that license's text. The two
 * overridden getters give the base class its layout and title resources. onCreate looks up each
 * view after super.onCreate and passes it to setHyberLink together with the name, the label and
 * the link target.
 */
package com.zendavel.qfilehd.activity.aboutqfile;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

public class LicenseActivity extends AbstractAbouItemActivity {
	/**
	 * Link targets for the license labels; several entries share the same constant, so changing
	 * one changes every entry that uses it.
	 */
	public final static String APACHE20_LINK = "http://www.apache.org/licenses/LICENSE-2.0.html";
	public final static String MIT_LINK = "http://opensource.org/licenses/mit-license.php";
	public final static String BSD_LINK = "http://opensource.org/licenses/BSD-2-Clause";
	public final static String LGPL_LINK = "http://www.gnu.org/licenses/lgpl-2.1.txt";
	
	/**
	 * Each field holds one entry's view; the fields are only assigned and used inside onCreate.
	 */
	private TextView mTextLicense1 = null;
	private TextView mTextLicense2 = null;
	private TextView mTextLicense3 = null;
	private TextView mTextLicense4 = null;
	private TextView mTextLicense5 = null;
	private TextView mTextLicense6 = null;
	private TextView mTextLicense7 = null;
	private TextView mTextLicense8 = null;
	private TextView mTextLicense9 = null;
	private TextView mTextLicense10 = null;
	private TextView mTextLicense11 = null;
	
	@Override
	protected int getContentLayoutId() {
		return R.layout.hd_activity_license;
	}

	@Override
	protected int getTitleId() {
		return R.string.license;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTextLicense1 = (TextView) findViewById(R.id.contentText1);
		setHyberLink(R.string.oi_file_manager, R.string.apache2, APACHE20_LINK, mTextLicense1);
		
		mTextLicense2 = (TextView) findViewById(R.id.contentText2);
		setHyberLink(R.string.imagezoom, R.string.mit, MIT_LINK, mTextLicense2);
		
		mTextLicense3 = (TextView) findViewById(R.id.contentText3);
		setHyberLink(R.string.clink210, R.string.bsd, BSD_LINK, mTextLicense3);
		
		mTextLicense4 = (TextView) findViewById(R.id.contentText4);
		setHyberLink(R.string.commonscodec15, R.string.apache2, APACHE20_LINK, mTextLicense4);
		
		mTextLicense5 = (TextView) findViewById(R.id.contentText5);
		setHyberLink(R.string.commonsio14, R.string.apache2, APACHE20_LINK, mTextLicense5);
		
		mTextLicense6 = (TextView) findViewById(R.id.contentText6);
		setHyberLink(R.string.microlog4android, R.string.apache2, APACHE20_LINK, mTextLicense6);
		
		mTextLicense7 = (TextView) findViewById(R.id.contentText7);
		setHyberLink(R.string.universal_image_loader_library, R.string.apache2, APACHE20_LINK, mTextLicense7);
		
		mTextLicense8 = (TextView) findViewById(R.id.contentText8);
		setHyberLink(R.string.jackrabbit_webdav, R.string.apache2, APACHE20_LINK, mTextLicense8);
		
		mTextLicense9 = (TextView) findViewById(R.id.contentText9);
		setHyberLink(R.string.jsoup, R.string.mit, MIT_LINK, mTextLicense9);
		
		mTextLicense10 = (TextView) findViewById(R.id.contentText10);
		setHyberLink(R.string.httpmime, R.string.apache2, APACHE20_LINK, mTextLicense10);
		
		mTextLicense11 = (TextView) findViewById(R.id.contentText11);
		setHyberLink(R.string.libvlc, R.string.lgpl21, LGPL_LINK, mTextLicense11);
	}
	
	/**
	 * Joins the name and label strings and covers only the label part with a URLSpan, so the name
	 * stays plain text. Example: a name of 10 chars and a label of 12 chars give a 22-char text
	 * with the span at offsets 10 to 22. EXCLUSIVE_EXCLUSIVE keeps text later inserted at either
	 * edge out of the link.
	 */
	private void setHyberLink(int nameId, int linkId, String licenseLink, TextView textviewLicense) {
		String textName = getResources().getString(nameId);
		String textLicense = getResources().getString(linkId);
		// No separator is inserted, so any space between name and label must come from the string
		// resources themselves.
		String allText = textName + textLicense;
		SpannableString sp = new SpannableString(allText);
		sp.setSpan(new URLSpan(licenseLink), textName.length(), allText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textviewLicense.setText(sp);
		// Without LinkMovementMethod the span is drawn as a link but taps on it do nothing.
		textviewLicense.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
