/*
 * Shows the screen where the user picks a category of group activity, a city and optionally one
 * friend to call, and sends each choice on to another activity. onCreate builds the layout, copies
 * the current position from MeeetApplication and either preselects the nearest city from
 * MainService.g_findCitys or, when the position is 0,0, shows a dialog asking for a manual choice.
 * onStart then redraws the city label and the friend area from shared static state (sel_citystr
 * and MainService.find_sel_uid), so values changed while another screen was in front appear on
 * return. The city comparator and checkHereCity both rely on now_lati and now_longi being set
 * first.
 */
package com.mt.android.mt;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mt.android.entity.FriendEntity;
import com.mt.android.entity.FriendGroupEntity;
import com.mt.android.entity.UserEntity;
import com.mt.android.logic.BaseActivity;
import com.mt.android.logic.IMeeetActivity;
import com.mt.android.logic.MainService;
import com.mt.android.util.TextUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

//  A实现IMeeetActivity接口
public class FindFriendTypeActivity extends BaseActivity implements IMeeetActivity {
    /**
     * Static, so the friend chosen here outlives this instance; set only in setCallButtonStatus
     * and read by the call dialog and the icon click.
     */
    public static FriendEntity sel_friend = null;
    /**
     * Static city selection; checkHereCity replaces these only with a positive id and a non-empty
     * name, otherwise the earlier values stay.
     */
    public static int sel_cityid = 4;
    public static String sel_citystr = "深圳";

    //  B实现interface方法
    public void init() {
    }

    /**
     * 界面刷新使用
     */
    public void refresh(Object... param) {
        super.refresh(param);
    }

    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, not only on first creation.
        applicaiton.setUserFlow(applicaiton.getXun_type());
    }

    /**
     * Kept from onCreate so the call dialog can inflate its layout later, inside a click listener.
     */
    private LayoutInflater layoutInflater;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        middle_View = View.inflate(this, R.layout.findfriend_type_layout, null);
        // The screen's own layout fills the container area provided by BaseActivity.
        leftrightmiddle.addView(middle_View, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        // 全局变量赋值
        now_longi = MeeetApplication.g_longitude;
        // These copies must be set before checkHereCity runs below, because the city comparator
        // measures distance from them.
        now_lati = MeeetApplication.g_latitude;

        layoutInflater = LayoutInflater.from(this);
        Button backButton = (Button) this.findViewById(R.id.new_register_return);
        // 返回
        if (backButton != null) {

            // The touch listener gives the shared pressed-state effect; the click listener does
            // the actual work of closing the screen.
            backButton.setOnTouchListener(MainService.BackButtonOnTouchListener);

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
        RelativeLayout nextLayout = (RelativeLayout) findViewById(R.id.nextlayout);
        // 完成
        if (nextLayout != null) {
            // The "next/finish" area of the shared header is hidden because this screen has no
            // final step.
            nextLayout.setVisibility(View.GONE);
        }

        //设置title
        TextView firstTextView = (TextView) findViewById(R.id.register_first_text);
        if (firstTextView != null) {
            firstTextView.setText(R.string.findfri_type_title);
            TextUtil.setBold(firstTextView);
        }
        TextView welcomeTextView = (TextView) findViewById(R.id.welcom_text1);
        if (welcomeTextView != null) {
            welcomeTextView.setText(R.string.findfri_type_subtitle1);
        }

        View citybtn = findViewById(R.id.findfri_type_city_layout);
        if (citybtn != null) {
            MainService.setViewSelEffect(FindFriendTypeActivity.this, citybtn, 0);
            citybtn.setOnClickListener(cityBtnClickListener);
        }

        //判断是否获取到位置了
        if (now_longi == 0 && now_lati == 0) {
            showNoGPSView();
        } else {
            // pick the nearest city
            checkHereCity();
        }

        // The five category images all follow the same steps: clickable, own listener, shared
        // press effect.
        View party_view = findViewById(R.id.findfri_type_img_a);
        if (party_view != null) {
            party_view.setClickable(true);
            party_view.setOnClickListener(partyBtnClickListener);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, party_view, 0);
        }
        View movie_view = findViewById(R.id.findfri_type_img_b);
        if (movie_view != null) {
            movie_view.setClickable(true);
            movie_view.setOnClickListener(movieBtnClickListener);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, movie_view, 0);
        }
        View trip_view = findViewById(R.id.findfri_type_img_c);
        if (trip_view != null) {
            trip_view.setClickable(true);
            trip_view.setOnClickListener(tripBtnClickListener);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, trip_view, 0);
        }
        View play_view = findViewById(R.id.findfri_type_img_d);
        if (play_view != null) {
            play_view.setClickable(true);
            play_view.setOnClickListener(playBtnClickListener);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, play_view, 0);
        }
        View fashion_view = findViewById(R.id.findfri_type_img_e);
        if (fashion_view != null) {
            fashion_view.setClickable(true);
            fashion_view.setOnClickListener(fashionBtnClickListener);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, fashion_view, 0);
        }
    }

    protected void onStart() {
        super.onStart();

        // Done in onStart rather than onCreate so a friend picked or cleared on another screen is
        // reflected each time this screen becomes visible again.
        setCallButtonStatus();

        RefleshSelCity();
    }

    View right_call_layout = null;
    Button right_selone_layout = null;

    /**
     * Switches the right-hand slot between a "select one" button (when MainService.find_sel_uid is
     * 0) and a call panel for the selected friend. Each branch hides the other view first. The
     * visibility check before showing means listeners are attached and the friend is looked up
     * only when the view changes from hidden to visible; if the call panel is already visible,
     * sel_friend and its name and icon are left as they were.
     */
    void setCallButtonStatus() {
        View callone_view = findViewById(R.id.findfri_type_callone);
        if (callone_view != null) {
            right_call_layout = callone_view.findViewById(R.id.findfri_call_in_layout);
            right_selone_layout = (Button) callone_view.findViewById(R.id.findfri_call_in_selone);
            if (MainService.find_sel_uid == 0) {
                // hide right_call_layout
                if (right_call_layout != null) {
                    right_call_layout.setVisibility(View.GONE);
                }
                // show right_selone_layout
                if (right_selone_layout != null && right_selone_layout.getVisibility() != View.VISIBLE) {
                    right_selone_layout.setVisibility(View.VISIBLE);

                    MainService.setViewSelEffect(FindFriendTypeActivity.this, right_selone_layout, 0);

                    right_selone_layout.setOnClickListener(seloneBtnClickListener);

                    right_selone_layout.getPaint().setFakeBoldText(true);
                }
            } else {
                // hide right_selone_layout
                if (right_selone_layout != null) {
                    right_selone_layout.setVisibility(View.GONE);
                }
                //show right_call_layout
                if (right_call_layout != null && right_call_layout.getVisibility() != View.VISIBLE) {
                    right_call_layout.setVisibility(View.VISIBLE);

                    MainService.setViewSelEffect(FindFriendTypeActivity.this, right_call_layout, 0);

                    right_call_layout.setOnClickListener(callBtnClickListener);

                    // get select sel_friend; an earlier friend is not kept for this uid
                    sel_friend = null;
                    // Only groups with gid 2 or 3 are searched. A gid 3 group is searched only
                    // while no match has been found yet. The inner break leaves only the inner
                    // loop, so the outer loop still visits later groups, and a later gid 2 group
                    // holding the same uid replaces the match.
                    for (FriendGroupEntity group : MainService.g_groupFriend) {
                        if (group.getGid() == 2) {
                            List<FriendEntity> fris = group.getFri();
                            for (FriendEntity onefri : fris) {
                                if (onefri.getUid() == MainService.find_sel_uid) {
                                    sel_friend = onefri;
                                    break;
                                }
                            }
                        }
                        if (sel_friend == null && group.getGid() == 3) {
                            List<FriendEntity> fris = group.getFri();
                            for (FriendEntity onefri : fris) {
                                if (onefri.getUid() == MainService.find_sel_uid) {
                                    sel_friend = onefri;
                                    break;
                                }
                            }
                        }
                    }
                    // With no match the panel stays visible, but its icon and name are not filled
                    // in; callBtnClickListener then does nothing because sel_friend is null.
                    if (sel_friend == null)
                        return;

                    // img ico
                    ImageView icon_view = (ImageView) right_call_layout.findViewById(R.id.findfri_call_ico);
                    if (icon_view != null) {
                        // The icon is loaded asynchronously from the friend's ico value.
                        MeeetApplication.anseylodar.showportAnsy(icon_view, sel_friend.getIco());
                    }
                    // The detail screen receives a UserEntity built from four fields of the
                    // friend, not the FriendEntity itself.
                    icon_view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(FindFriendTypeActivity.this, FriendDetailActivity.class);
                            UserEntity friendinfo = new UserEntity();
                            friendinfo.setUid(sel_friend.getUid());
                            friendinfo.setNam(sel_friend.getFna());
                            friendinfo.setIco(sel_friend.getIco());
                            friendinfo.setSta(sel_friend.getSta());
                            intent.putExtra("friendinfo", friendinfo);
                            startActivity(intent);
                        }
                    });
                    // name
                    TextView name_view = (TextView) right_call_layout.findViewById(R.id.findfri_call_name);
                    if (name_view != null) {
                        name_view.setText(sel_friend.getFna());
                    }
                }
            }
        }
    }

    /**
     * Only copies the static sel_citystr into the label; the city itself is chosen by
     * checkHereCity or elsewhere.
     */
    void RefleshSelCity() {
        TextView city_view = (TextView) findViewById(R.id.findfri_type_city_txt);
        if (city_view != null) {
            city_view.setText(sel_citystr);
        }
    }

    /**
     * Orders city maps by squared planar distance, in degrees, from the current position, nearest
     * first. Example: at 22.5, 114.0, a city at 22.6, 114.1 scores 0.01+0.01=0.02 and one at 23.1,
     * 113.3 scores 0.36+0.49=0.85, so the first sorts ahead. If either map lacks "lati" or "longi"
     * (toString on null throws) or holds a non-numeric value, the pair is ordered by "name" with
     * the default-locale Collator instead.
     */
    private final Comparator<HashMap<String, Object>> cityComparator = new Comparator<HashMap<String, Object>>() {
        private final Collator collator = Collator.getInstance();

        public final int compare(HashMap<String, Object> acity, HashMap<String, Object> bcity) {
            int result = 0;
            try {
                double alati = Double.valueOf(acity.get("lati").toString()).doubleValue();
                double alongi = Double.valueOf(acity.get("longi").toString()).doubleValue();
                double blati = Double.valueOf(bcity.get("lati").toString()).doubleValue();
                double blongi = Double.valueOf(bcity.get("longi").toString()).doubleValue();
                double a_dis = (alati - now_lati) * (alati - now_lati) + (alongi - now_longi) * (alongi - now_longi);
                double b_dis = (blati - now_lati) * (blati - now_lati) + (blongi - now_longi) * (blongi - now_longi);
                if (a_dis < b_dis) result = -1;
                else if (a_dis > b_dis) result = 1;
                else result = 0;
            } catch (Exception e) {
                Log.w("cityComparator", e.toString());
                // String.valueOf turns a missing name into "null", so the fallback comparison
                // itself never throws on a missing key.
                result = collator.compare(String.valueOf(acity.get("name")), String.valueOf(bcity.get("name")));
            }
            return result;
        }
    };

    /**
     * Picks the city nearest to now_lati/now_longi as the selection. It loads the local city list,
     * sorts a copy, and takes the first entry. Any exception is logged and leaves the earlier
     * selection in place.
     */
    void checkHereCity() {
        try {
            //读取本地城市列表数据
            FindCityActivity.readLocalCitysData(this);

            // The list is copied so that sorting does not reorder the shared
            // MainService.g_findCitys.
            ArrayList<HashMap<String, Object>> sortedCitys = new ArrayList<HashMap<String, Object>>();
            sortedCitys.addAll(MainService.g_findCitys);
            Collections.sort(sortedCitys, cityComparator);

            // An empty list leaves sel_cityid and sel_citystr unchanged.
            if (sortedCitys.size() > 0) {
                HashMap<String, Object> onecity = sortedCitys.get(0);
                if (onecity != null) {
                    // The "id" value must be an Integer; any other type throws ClassCastException,
                    // which the outer catch logs, and nothing is changed.
                    int cityid = (Integer) onecity.get("id");
                    String citystr = (String) onecity.get("name");
                    if (cityid > 0) sel_cityid = cityid;
                    if (citystr != null && citystr.length() > 0) sel_citystr = citystr;
                    RefleshSelCity();
                }
            }
        } catch (Exception e) {
            Log.w("checkherecity", e.toString());
        }
    }

    View.OnClickListener seloneBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing the uid first means this screen shows the "select one" button again on
            // return unless the list screen sets a new uid.
            MainService.find_sel_uid = 0;//重置
            Intent intent = new Intent(FindFriendTypeActivity.this, FindFriendListActivity.class);
            intent.putExtra("withjustgo", false);
            startActivity(intent);
        }
    };

    /**
     * Asks for confirmation before dialing the selected friend, using the shared new_dialog layout
     * with its text input hidden.
     */
    View.OnClickListener callBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // No friend of this uid was found: there is no number to call.
            if (sel_friend == null)
                return;
            final Dialog dialog = new Dialog(FindFriendTypeActivity.this);
            View view = layoutInflater.inflate(R.layout.new_dialog, null);
            TextView subButton = (TextView) view.findViewById(R.id.textSub);
            subButton.setText(R.string.ok);
            TextView cancelButton = (TextView) view.findViewById(R.id.textCancel);
            cancelButton.setText(R.string.cancle);
            EditText edtCreate = (EditText) view.findViewById(R.id.edtCreate);
            edtCreate.setVisibility(View.GONE);

            TextView txtTitle = ((TextView) view.findViewById(R.id.textTitle));
            txtTitle.setText(R.string.hint_str);
            txtTitle.setVisibility(View.VISIBLE);

            TextView hinttxt = (TextView) view.findViewById(R.id.hint_txt);
            hinttxt.setVisibility(View.VISIBLE);
            String tipstr = getResources().getString(R.string.friend_call_tip);
            // Every "0" character in the tip text is replaced by the friend's phone string, so the
            // resource text uses "0" as its placeholder.
            tipstr = tipstr.replace("0", sel_friend.getPho());
            hinttxt.setText(tipstr);

            MainService.setViewSelEffect(FindFriendTypeActivity.this, subButton, 0);
            MainService.setViewSelEffect(FindFriendTypeActivity.this, cancelButton, 0);
            // A transparent window background lets the layout's own shape show instead of the
            // default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(view);
            dialog.show();

            subButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (sel_friend != null) {
                        // ACTION_CALL dials straight away rather than opening the dialer; on
                        // Android it needs the CALL_PHONE permission. The null check is repeated
                        // because the dialog may be confirmed after sel_friend has changed.
                        Intent intent = new Intent(
                                Intent.ACTION_CALL, Uri.parse("tel:"
                                + sel_friend.getPho()));
                        FindFriendTypeActivity.this.startActivity(intent);
                    }
                    dialog.cancel();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() { // 取消

                public void onClick(View v) {

                    dialog.cancel();

                }

            });
        }
    };

    /**
     * Opens the city chooser; the new choice is shown through RefleshSelCity when onStart runs on
     * return.
     */
    View.OnClickListener cityBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindCityActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Each category listener opens FindGBuyListActivity with a numeric "tagid" (1 to 5) and a
     * display label "tagstr"; only these two extras differ between them.
     */
    View.OnClickListener partyBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindGBuyListActivity.class);
            intent.putExtra("tagid", 1);
            intent.putExtra("tagstr", "聚餐");
            startActivity(intent);
        }
    };
    View.OnClickListener movieBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindGBuyListActivity.class);
            intent.putExtra("tagid", 2);
            intent.putExtra("tagstr", "看电影");
            startActivity(intent);
        }
    };
    View.OnClickListener tripBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindGBuyListActivity.class);
            intent.putExtra("tagid", 3);
            intent.putExtra("tagstr", "出游");
            startActivity(intent);
        }
    };
    View.OnClickListener playBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindGBuyListActivity.class);
            intent.putExtra("tagid", 4);
            intent.putExtra("tagstr", "娱乐");
            startActivity(intent);
        }
    };
    View.OnClickListener fashionBtnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(FindFriendTypeActivity.this, FindGBuyListActivity.class);
            intent.putExtra("tagid", 5);
            intent.putExtra("tagstr", "时尚");
            startActivity(intent);
        }
    };

    /**
     * Both default to 0 before onCreate copies the global position. The comparator reads them, and
     * 0,0 together is the "no location" signal.
     */
    public double now_longi = 0;
    public double now_lati = 0;

    /**
     * One-button notice that the location is unknown: the cancel button and the white separator
     * are hidden, and the confirm button is widened to full width to fill the row. Confirming only
     * closes the dialog; the user must then tap the city area to choose.
     */
    void showNoGPSView() {
        final Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.new_dialog, null);
        TextView subButton = (TextView) view.findViewById(R.id.textSub);
        subButton.setText("好");
        // The layout params are changed and set again so the new width takes effect.
        ViewGroup.LayoutParams tmplayout = subButton.getLayoutParams();
        tmplayout.width = ViewGroup.LayoutParams.FILL_PARENT;
        subButton.setLayoutParams(tmplayout);

        TextView txtTitle = ((TextView) view.findViewById(R.id.textTitle));
        txtTitle.setText("提示 ");

        TextView cancelButton = (TextView) view.findViewById(R.id.textCancel);
        cancelButton.setVisibility(View.GONE);
        ImageView block_white = (ImageView) view.findViewById(R.id.dialog_block_white);
        block_white.setVisibility(View.GONE);

        View edtCreate = view.findViewById(R.id.edtCreate);
        edtCreate.setVisibility(View.GONE);

        TextView hinttxt = (TextView) view.findViewById(R.id.hint_txt);
        hinttxt.setVisibility(View.VISIBLE);
        hinttxt.setText("无法获取您的地理位置，请手动选择您所在的城市。");

        MainService.setViewSelEffect(this, subButton, 0);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(view);
        dialog.show();

        subButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
}
