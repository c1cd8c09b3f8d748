package com.privonor.android.mobile;

import androidx.annotation.AnimRes;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.annotation.XmlRes;

public final class R
{
	public static final class anim
	{
		@AnimRes static public int slide_bottom_up = 2130771997;
		@AnimRes static public int slide_top_down = 2130771998;

		private anim(){}
	}

	public static final class color
	{
		@ColorRes static public int privonor_black = 2131034347;
		@ColorRes static public int privonor_custom_twa_background = 2131034348;
		@ColorRes static public int privonor_custom_twa_statusbar = 2131034349;
		@ColorRes static public int privonor_open_url_background = 2131034351;
		@ColorRes static public int privonor_payments_statusbar = 2131034352;
		@ColorRes static public int privonor_payments_tab = 2131034353;
		@ColorRes static public int privonor_white = 2131034356;

		private color(){}
	}

	public static final class drawable
	{
		@DrawableRes static public int square = 2131165593;

		private drawable(){}
	}

	public static final class string
	{
		@StringRes static public int privonor_custom_twa_fileprovider_authority = 2131689752;

		private string(){}
	}

	public static final class style
	{
		@StyleRes static public int FullscreenDialogStyle = 2131755176;

		private style(){}
	}

	public static final class xml
	{
		@XmlRes static public int privonor_custom_twa_filepaths = 2131886085;

		private xml(){}
	}

	private R(){}
}
