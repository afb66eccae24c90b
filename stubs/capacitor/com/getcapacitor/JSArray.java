// Stand-in for Capacitor's Android runtime (see README): a JSON array passed to and from the web app.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
