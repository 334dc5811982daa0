/*
 * A plain View whose setBackgroundResource catches and prints any Throwable, so a failing
 * background resource does not propagate to the caller.
 */
package com.obrilia.android.core;

import android.content.Context;
import android.view.View;

public class ViewEx extends View{

	public ViewEx(Context context) {
		super(context);
	}

	@Override
	public void setBackgroundResource(int resid) {
		try {
			super.setBackgroundResource(resid);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
