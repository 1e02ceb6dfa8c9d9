/*
 * Helpers that turn message text into styled Android text and build notification strings.
 * highLightName and formatContent colour a leading name prefix, and formatImage and formatContent
 * replace bracketed emoticon codes with images from Face's cached map. formatSource strips the
 * outer tag from a source string. newMessagetext fills resource templates from a NewMessageEntity
 * according to its type. The remaining methods toggle fake bold on a TextView and compare two
 * password inputs, showing a toast when they differ.
 */
package com.mt.android.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;
import android.widget.Toast;

import com.mt.android.entity.NewMessageEntity;
import com.mt.android.mt.R;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	/**
	 * 高亮显示名字
	 * 
	 * @param txt
	 * @return
	 */
	public static Spanned highLightName(String txt) {
		// Matches the first run of non-space, non-colon characters that ends in an ASCII or
		// full-width colon or in whitespace, e.g. "Tom: hi" yields "Tom:".
		Pattern p = Pattern.compile("[^\\s:：]+[:：\\s]");

		Matcher matcher = p.matcher(txt);
		if (matcher.find()) {
			String key = matcher.group();
			// replace substitutes every occurrence of the key, so a later repeat of "Tom:" in the
			// text is coloured too.
			String htmltxt = txt.replace(key, "<font color=Navy>" + key
					+ "</font>");
			return Html.fromHtml(htmltxt);
		}
		return Html.fromHtml(txt);
	}

	/**
	 * 去掉来源标签
	 * 
	 * @param txt
	 * @return
	 */
	public static String formatSource(String txt) {
		if (txt == null || "".equals(txt)) {
			return txt;
		}
		// Keeps the text between the first '>' and the last '<', e.g. "<a href=x>Web</a>" becomes
		// "Web"; if either character is missing, the text is returned unchanged.
		int start = txt.indexOf(">");
		int end = txt.lastIndexOf("<");
		if (start != -1 && end != -1) {
			txt = txt.substring(start + 1, end);
		}
		return txt;
	}
	
	/**
	 * 格式化图片
	 * @param text
	 * @param mcontext
	 * @return
	 */
	public static SpannableString formatImage(CharSequence text,Context mcontext){
		SpannableString ss = new SpannableString(text);
		// \D{1,3} accepts one to three non-digit characters inside square brackets, so "[哈哈]"
		// matches but "[smile]" does not; only codes whose inner text is a key in Face's map get
		// an ImageSpan, and the rest stay plain text.
		Pattern pattern = Pattern.compile("\\[\\D{1,3}\\]");
		Matcher matcher = pattern.matcher(ss);
		while (matcher.find()) {
			String faceKey = matcher.group();
			
	        String format_faceKey=faceKey.substring(1, faceKey.length()-1);
			
			//表情符号是否存在表情数据库内
			if(Face.getfaces(mcontext).containsKey(format_faceKey)){
				ss.setSpan(new ImageSpan(mcontext, Face.getfaces(mcontext).get(format_faceKey)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		
		return ss;
	}

	/**
	 * The full-width colon that formatContent requires at the end of a name match before it
	 * colours it.
	 */
	static public  String nameSeparator = "：";

	/**
	 * 格式化内容
	 * 
	 * @param text
	 * @param mcontext
	 * @return
	 */
	public static SpannableString formatContent(CharSequence text,
			Context mcontext) {
		SpannableString ss = new SpannableString(text);
		// The first alternative takes a run of non-colon characters ending in a colon or
		// whitespace, so in "Tom：[哈哈]" the first match is "Tom：" and the next is the emoticon
		// "[哈哈]".
		Pattern pattern = Pattern.compile("[^:：]+[:：\\s]|\\[\\D{1,3}\\]");

		Matcher matcher = pattern.matcher(ss);
		boolean nameFinded = false;
		while (matcher.find()) {
			String name = matcher.group();

			// Only the first match that ends with nameSeparator is coloured; later name-like
			// matches are left as they are.
			if (name.endsWith(nameSeparator) && !nameFinded) {
				nameFinded = true;
				ForegroundColorSpan span = new ForegroundColorSpan(
						0xff0077ff);
				ss.setSpan(span, matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (name.startsWith("[")) {
			        String format_faceKey=name.substring(1, name.length()-1);
					
					//表情符号是否存在表情数据库内
					if(Face.getfaces(mcontext).containsKey(format_faceKey)){
						ss.setSpan(new ImageSpan(mcontext, Face.getfaces(mcontext).get(format_faceKey)), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
			}
		}
		return ss;
	}

	// 两次输入一致时返回true，否则弹出提示
	public static boolean isEquals(String value1, String value2, Context mcontext) {
		boolean isequals = false;
		// An empty first value shows the password tip instead of comparing; both values are
		// trimmed, so "abc " equals "abc".
		if (!MeeetUtil.isEmpty(value1)) {
			if (value1.trim().equals(value2.trim())) {
				isequals = true;
			} else {
				Toast.makeText(mcontext, R.string.input_pwd_nofit_hint,
						Toast.LENGTH_SHORT).show();

			}
		} else {
			Toast.makeText(mcontext, R.string.password_tip,
					Toast.LENGTH_SHORT).show();

		}
		return isequals;
	}
//设置粗体
	public static void setBold(TextView view){
		view.getPaint().setFakeBoldText(true);
	}
//取消设置粗体
	public static void cancelBold(TextView view){
		view.getPaint().setFakeBoldText(false);
	}
	
	static public String newMessagetext(Context pcontext,NewMessageEntity msg){
		Map<String, String> con=msg.getCon();
		// 1分享 2评论 3加好友
		String msgcon="";
		// A null con map gives the empty string whatever the type.
		if(con!=null){
			String con1 = con.get("con1");
			String con2 = con.get("con2");
			String friName = con.get("nam");
			if (friName == null) {
				friName = "";
			}
			// For types 1 and 2, "nick" becomes the fixed "您" and "name" becomes the friend name;
			// an inserted value of four or more characters gets "..." appended without being cut,
			// e.g. "abcd" becomes "abcd...".
			switch (msg.getType()) {
			case 1:
				String share_msg = pcontext.getResources().getString(R.string.new_share_msg);
				if (friName != null) {
					share_msg = share_msg.replace("nick", "您").replace("name", friName);
				}
				
				if (con1 == null) {
					con1 = "";
				}
				
				if(con1.length()>=4){
					con1 = con1+"...";
				}
				msgcon = share_msg.replace("con1", con1);
				break;
			case 2:
				// 回复的分享
				String reply_msg = pcontext.getResources().getString(R.string.new_reply_msg3);
				if (friName != null) {
					reply_msg = reply_msg.replace("nick", "您").replace("name", friName);
				}
				
				if (con2 == null) {
					con2 = "";
				}
				
				if(con2.length()>=4){
					con2 = con2+"...";
				}
				
				// Here only con2 gets the ellipsis; con1 is inserted as it is.
				msgcon=reply_msg.replace("con1", con1 == null ? "" : con1).replace("con2", con2);
				break;
			case 3:
				String addfri_msg = pcontext.getResources().getString(R.string.new_add_friend_msg);
				if (friName != null) {
					msgcon = addfri_msg.replace("name", friName);
				}
				
				break;
			case 4:
				msgcon=friName+" "+pcontext.getResources().getString(R.string.new_msg4);
				break;
			case 5:
				msgcon = " "+pcontext.getResources().getString(R.string.new_msg5);
				break;
			case 6:
				msgcon = " "+pcontext.getResources().getString(R.string.new_msg6);
				break;
			case 7:
				msgcon = " "+pcontext.getResources().getString(R.string.new_msg7);
				break;
			// Unknown types show only the friend name, which is empty when con has no "nam".
			default:
				msgcon = friName;
				break;
			}
		}
		return msgcon;
	}
}
