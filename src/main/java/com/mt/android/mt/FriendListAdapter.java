/*
 * Turns an array of keys into rows of friends. stringArr fixes the order and number of rows, and a
 * private copy of the constructor's map supplies the FriendEntity for each key. getView inflates a
 * friend_cell row or reuses one through ViewHolder, then fills in name, state, phone and icon. It
 * shows the delete image while editStatus is true and shows a letter header wherever a key's first
 * character differs from the previous key's. Every holder that getView fills is appended to views,
 * which getViewHolder returns.
 */
package com.mt.android.mt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.common.MeeetDataIF;
import com.mt.android.entity.FriendEntity;
import com.mt.android.logic.MainService;
import com.mt.android.util.MeeetUtil;
import com.mt.android.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendListAdapter extends BaseAdapter {
    private Context mContext;
    private String[] stringArr;
    /**
     * Filled with putAll in the constructor, so entries the caller adds to or removes from its own
     * map later are not seen here.
     */
    Map<String, FriendEntity> map = new HashMap<String, FriendEntity>();
    private LayoutInflater layoutInflater;
    /**
     * Read on every getView call, so a change shows only on rows bound after it.
     */
    private boolean editStatus = false;
    /**
     * Grows by one on each getView call, including calls that reuse a row. The same holder can
     * therefore appear more than once.
     */
    private List<ViewHolder> views;
    private final int DELETE_FRIEND = 1;
    private MeeetDataIF meeetDataIF;

    public FriendListAdapter(Activity mContext, Map<String, FriendEntity> map,
                             String[] stringArr) {

        this.mContext = mContext;
        if (map != null) {
            this.map.clear();
            this.map.putAll(map);
        }
        this.stringArr = stringArr;
        layoutInflater = LayoutInflater.from(this.mContext);
        views = new ArrayList<ViewHolder>();
        meeetDataIF = new MeeetDataIF();
        editStatus = false;
    }

    public String[] getStringArr() {
        return stringArr;
    }

    /**
     * Replaces the key array used by getCount, getItem and getView. The map is left unchanged, so
     * the new keys must already be in it.
     */
    public void setStringArr(String[] stringArr) {
        this.stringArr = stringArr;
    }

    public boolean isEditStatus() {
        return editStatus;
    }

    public void setEditStatus(boolean editStatus) {
        this.editStatus = editStatus;
    }

    public List<ViewHolder> getViewHolder() {
        return views;
    }

    @Override
    public int getCount() {
        // A null key array yields an empty list.
        return stringArr == null ? 0 : stringArr.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when stringArr is null or the key at position has no entry in the map.
        return stringArr != null ? map.get(stringArr[position]) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is inflated and its child views are looked up once. Name, phone number and the
        // not-registered label are made bold at this point, and reused rows keep that.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(
                    R.layout.friend_cell, null);
            holder.name = (TextView) convertView
                    .findViewById(R.id.friend_name);
            TextUtil.setBold(holder.name);
            holder.icon = (ImageView) convertView.findViewById(R.id.friend_ico);

            holder.delImageView = (ImageView) convertView.findViewById(R.id.delImageView);
            holder.state = (TextView) convertView
                    .findViewById(R.id.friend_state);
            holder.phoneNum = (TextView) convertView.findViewById(R.id.firend_phone_num);
            TextUtil.setBold(holder.phoneNum);
            holder.charText = (TextView) convertView
                    .findViewById(R.id.text_first_char_hint);
            holder.noRegister = (TextView) convertView.findViewById(R.id.noregister_txt);
            TextUtil.setBold(holder.noRegister);

            convertView.setTag(holder);
        } else {
            // A reused row has its label hidden and its icon cleared, so the previous row's badge
            // or image does not carry over. A registered friend with an empty ico is left with a
            // blank icon.
            holder = (ViewHolder) convertView.getTag();
            holder.noRegister.setVisibility(View.GONE);
            holder.icon.setImageDrawable(null);
        }
        // This list from MainService.g_groupFriend.get(3) is used only to decide whether the phone
        // number is shown.
        List<FriendEntity> friendEntities = MainService.g_groupFriend.get(3).getFri();
        FriendEntity fri = map.get(stringArr[position]);
        holder.name.setText(fri.getFna());
        holder.state.setText(fri.getSta());
        // With a non-empty phone, phoneNum becomes empty if fri's uid matches any entry in the
        // list; otherwise it shows the phone. For example, with list [A, B] and fri matching B,
        // the first pass sets the phone and the second clears it and breaks. If the phone is empty
        // or the list is empty, the row keeps whatever phone text it already held.
        if (!MeeetUtil.isEmpty(fri.getPho())) {
            for (FriendEntity friend : friendEntities) {
                if (fri.getUid() == friend.getUid()) {
                    holder.phoneNum.setText("");
                    break;
                } else {
                    holder.phoneNum.setText(fri.getPho());
                }
            }
        }

        String ico = fri.getIco();
        // An isreg of 0 shows the placeholder icon and the label. Otherwise a non-empty ico is
        // turned into its "s" URL variant and loaded asynchronously into the row's icon.
        if (fri.getIsreg() == 0) {
            holder.icon.setImageResource(R.drawable.no_register_ico);
            holder.noRegister.setVisibility(View.VISIBLE);
        } else if (!MeeetUtil.isEmpty(ico)) {
            holder.noRegister.setVisibility(View.GONE);
            ico = MeeetUtil.getUrlStrImgType(ico, "s");
            MeeetApplication.anseylodar.showportAnsy(holder.icon, ico);
        }

        if (editStatus) {
            holder.delImageView.setVisibility(View.VISIBLE);
        } else {
            holder.delImageView.setVisibility(View.GONE);
        }

        // The row's position is stored as the delete image's tag, so whatever reads the tag gets
        // the row index.
        holder.delImageView.setTag(position);// 方便确认删除
        views.add(holder);
        // The header shows when the first character of this key differs from the previous key's; a
        // missing, null or empty key counts as a space. For example, with keys
        // ["adam","alex","bob"], row 0 compares ' ' with 'a' and shows "A", row 1 hides the
        // header, and row 2 shows "B".
        int idx = position - 1;

        char prevChar = ' ';
        char currChar = ' ';

        if (idx >= 0 && stringArr.length > idx) {
            String onestr = stringArr[idx];
            if (onestr != null && onestr.length() > 0) {
                prevChar = onestr.charAt(0);
            }
        }

        if (stringArr.length > position) {
            String onestr = stringArr[position];
            if (onestr != null && onestr.length() > 0) {
                currChar = onestr.charAt(0);
            }
        }

        if (currChar != prevChar) {
            holder.charText.setVisibility(View.VISIBLE);
            holder.charText.setText(String.valueOf(currChar).toUpperCase());
        } else {
            holder.charText.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches one row's child views and is stored as the row view's tag, so a reused row skips
     * findViewById.
     */
    public class ViewHolder {

        public TextView name;

        public ImageView icon;
        public ImageView delImageView;
        public TextView state;
        public TextView noRegister;
        public TextView phoneNum;
        public TextView charText;
    }
}
