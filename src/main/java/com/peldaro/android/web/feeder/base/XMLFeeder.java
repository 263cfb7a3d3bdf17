package com.peldaro.android.web.feeder.base;

import android.content.Context;

import java.io.StringReader;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.xml.sax.InputSource;

/**
 * Posts as HttpFeeder does and hands back item.result as the parsed org.w3c.dom.Document; a body
 * that is not XML goes to onFailed.
 */
public class XMLFeeder extends HttpFeeder {
	public static XMLFeeder FEEDER;

	public static void init(Context context) {
		FEEDER = new XMLFeeder(context);
	}

	private XMLFeeder(Context context) {
		super(context);
	}

	public void getResponseForPostMethod(URL url, List<NameValuePair> parms, HttpFeederListener listener,
			Object tag, boolean useCache, boolean bFirst) {
		getResponseStrForPostMethod(url, parms, listener, tag, useCache, bFirst);
	}

	@Override
	protected Object parse(StringBuffer body) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(body.toString())));
	}
}
