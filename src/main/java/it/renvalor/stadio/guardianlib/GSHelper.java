/*
 * Sends form-encoded POST requests through one shared Volley queue and delivers each response body
 * parsed as a JSON object. init must run first: it creates the singleton and its queue, which
 * cancelAll and Builder.send both dereference. A Builder collects URL, params, headers and
 * listeners; send calls create, which adds uid, pwd, autolink and the Authorization token, wraps
 * everything in a RedirectRequest and queues it under a tag. On a 307 answer RedirectRequest
 * builds a fresh Builder for the Location and resends under the same tag, so cancelling by tag
 * also stops the follow-up.
 */
package it.renvalor.stadio.guardianlib;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class GSHelper {
	private static final String REQUEST_TAG = "GSHelper";
	
	private static final String HEADER_LOCATION = "Location";
	private static final String HEADER_AUTHORIZATION = "Authorization";
	private static final String AUTH_TOKEN_PREFIX = "token ";
	
	private static final String PAR_UID = "uid";
	private static final String PAR_PWD = "pwd";
	private static final String PAR_AUTOLINK = "autolink";

	private static GSHelper mInstance;
	
	private RequestQueue mQueue;
	
	/**
	 * The scheme group is optional and case-insensitive; whatever follows it, possibly empty,
	 * lands in the second group.
	 */
	private static final Pattern mServerPattern = Pattern.compile("(https?://)?(.*)", Pattern.CASE_INSENSITIVE);
	
	public static void init(Context context, boolean enableCookies) {
		mInstance = new GSHelper();
		mInstance.mQueue = Volley.newRequestQueue(context);
		// Installing a process-wide default CookieHandler lets HttpURLConnection, used by Volley's
		// standard stack, keep session cookies between requests.
		if (enableCookies) {
			CookieManager cookieManager = new CookieManager();
			CookieHandler.setDefault(cookieManager);
		}
	}
	
	public static void cancelAll() {
		cancelAll(REQUEST_TAG);
	}
	
	/**
	 * Requests sent without a tag carry REQUEST_TAG, so the no-argument overload cancels exactly
	 * those.
	 */
	public static void cancelAll(Object tag) {
		mInstance.mQueue.cancelAll(tag);
	}
	
	public static String parseLicenseServerAddress(String s) {
		if (StringUtils.isNullOrEmpty(s)) {
			return null;
		}
		if (GConstants.GS_SERVER_DEFAULT.equalsIgnoreCase(s)) {
			return "http://203.0.113.10:91/";
		}
		Matcher m = mServerPattern.matcher(s);
		if (m.matches()) {
			String protocol = m.group(1);
			String host = m.group(2).trim();
			if (StringUtils.isNullOrEmpty(host)) {
				return null;
			}
			return StringUtils.nvl(protocol, "http://") + host;
		}
		return null;
	}
	
    /**
     * POST request whose params and optional headers are fixed at construction; both listeners are
     * kept in fields so a redirect can hand them on to the follow-up request.
     */
    private final static class RedirectRequest extends Request<JSONObject> {
    	private Map<String, String> mParams;
    	private Map<String, String> mHeaders;
    	private Response.Listener<JSONObject> mListener;
    	private Response.ErrorListener mErrorListener;
    	
		RedirectRequest(int method, String url, Map<String, String> params, Map<String, String> headers, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
			super(method, url, errorListener);
			mParams = params;
			mHeaders = headers;
			mListener = listener;
			mErrorListener = errorListener;
		}
		
		@Override
		protected Map<String, String> getParams() throws AuthFailureError {
			return mParams;
		}
		
		@Override
		public Map<String, String> getHeaders() throws AuthFailureError {
			// Without explicit headers Volley's own defaults are sent.
			return mHeaders != null ? mHeaders : super.getHeaders();
		}
		
		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// The body is decoded with the charset from the response headers and must be a
				// JSON object; an array or invalid text becomes a ParseError delivered to the
				// error listener.
				String jsonString =
                        new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(new JSONObject(jsonString),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
		}
		
		@Override
		protected void deliverResponse(JSONObject response) {
			mListener.onResponse(response);
		}
		
		@Override
		public void deliverError(VolleyError error) {
			// 307 Temporary Redirect: resend the request to the new location
			if (error.networkResponse != null && error.networkResponse.statusCode == 307) {
				try {
					// Location may be relative, so it is resolved against this request's URL
					// before resending.
					String location = error.networkResponse.headers.get(HEADER_LOCATION);
					URI uri = URI.create(getUrl()).resolve(location);
					// The follow-up copies params through copyParams, which drops uid, pwd and
					// autolink, and copies no headers, so the redirected POST carries neither
					// credentials nor the Authorization token.
					new Builder()
							.setUrl(uri.toString())
							.copyParams(getParams())
							.onResponse(mListener)
							.onError(mErrorListener)
							.send(getTag());
				} catch (Exception x) {
					// Any exception while building the redirect, such as a missing Location
					// header, reaches the error listener wrapped in a VolleyError.
					super.deliverError(new VolleyError(x));
				}
			} else {
				super.deliverError(error);
			}
		}
    }

	public final static class Builder {
		private String mUrl;
		private String mAutoLink;
		private String mUser;
		private String mPassword;
		private String mAuthToken;
		private Map<String, String> mParams;
		private Map<String, String> mHeaders;
		private Response.Listener<JSONObject> mListener;
		private Response.ErrorListener mErrorListener;

		public Builder setUrl(String url) {
			mUrl = url;
			return this;
		}
		
		public Builder setAutoLink(String autoLink) {
			mAutoLink = autoLink;
			return this;
		}

		public Builder setUser(String user) {
			mUser = user;
			return this;
		}

		public Builder setPassword(String password) {
			mPassword = password;
			return this;
		}
		
		/**
		 * Removes uid, pwd and autolink even when they arrive in params, so only create can add
		 * them back from the credential fields, which a redirect builder never sets.
		 */
		private Builder copyParams(Map<String, String> params) {
			if (mParams == null) {
				mParams = new HashMap<>();
			}
			if (params != null) {
				mParams.putAll(params);
			}
			mParams.remove(PAR_UID);
			mParams.remove(PAR_PWD);
			mParams.remove(PAR_AUTOLINK);
			return this;
		}
		
		public Builder authToken(String token) {
			mAuthToken = token;
			return this;
		}
		
		/**
		 * A null value is stored as an empty string, so the header is still sent.
		 */
		public Builder addHeader(String name, String value) {
			if (mHeaders == null) {
				mHeaders = new HashMap<>();
			}
			if (value == null) {
				mHeaders.put(name, "");
			} else {
				mHeaders.put(name, value);
			}
			return this;
		}
		
		public Builder addParam(String name, int value) {
			return addParam(name, Integer.toString(value));
		}

		/**
		 * Null becomes an empty string; the String overload applies the same rule.
		 */
		public Builder addParam(String name, CharSequence value) {
			return addParam(name, value == null ? "" : value.toString());
		}
		
		public Builder addParam(String name, String value) {
			if (mParams == null) {
				mParams = new HashMap<>();
			}
			if (value == null) {
				mParams.put(name, "");
			} else {
				mParams.put(name, value);
			}
			return this;
		}
		
		public Builder onResponse(Response.Listener<JSONObject> listener) {
			mListener = listener;
			return this;
		}
		
		public Builder onError(Response.ErrorListener listener) {
			mErrorListener = listener;
			return this;
		}
		
		/**
		 * Credentials and token are added only here, so setter order does not matter. The request
		 * receives the builder's own maps rather than copies.
		 */
		private Request<JSONObject> create() {
			if (mUser != null) {
				addParam(PAR_UID, mUser);
			}
			if (mPassword != null) {
				addParam(PAR_PWD, mPassword);
			}
			if (mAutoLink != null) {
				addParam(PAR_AUTOLINK, mAutoLink);
			}
			if (mAuthToken != null) {
				addHeader(HEADER_AUTHORIZATION, AUTH_TOKEN_PREFIX+mAuthToken);
			}
			return new RedirectRequest(Request.Method.POST, mUrl, mParams, mHeaders, mListener, mErrorListener);
		}
		
		public void send() {
			send(null);
		}
		
		/**
		 * Without a tag the request gets REQUEST_TAG, which cancelAll() targets.
		 */
		public void send(Object tag) {
			Request<JSONObject> request = create();
			request.setTag(tag == null ? REQUEST_TAG : tag);
			mInstance.mQueue.add(request);
		}
	}
}
