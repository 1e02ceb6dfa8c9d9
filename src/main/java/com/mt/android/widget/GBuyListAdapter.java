/*
 * Binds group-buy rows to a list: each row comes from one HashMap in the list given to the
 * constructor, read by the keys img, from, name, area, info, price, dis, cnt and multi. getView
 * inflates findgbuy_list_item only when no recycled view is passed in. It caches the row's child
 * views in a ViewHolder stored as the view's tag, then fills them from the map at that position.
 * The adapter keeps the caller's list reference, so changes the caller makes to that list show up
 * on the next refresh.
 */
package com.mt.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GBuyListAdapter extends BaseAdapter {
    /**
     * Shared with the caller, not copied; getCount and getView read its current size and contents
     * on every call.
     */
    ArrayList<HashMap<String,Object>> list_data; 
    private Context pcontext = null;
    public GBuyListAdapter(Context context,ArrayList<HashMap<String, Object>> data){
        pcontext = context;
        list_data = data;
    }

    @Override
    public int getCount() {
        return list_data.size();
    }

    @Override
    public Object getItem(int position) {
        return list_data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the index, so an id does not follow an item when the list is
        // reordered or changed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;     
        // Only a fresh view pays for inflation and the findViewById lookups; a recycled view gets
        // its holder back from the tag set below.
        if (convertView == null) {            
            convertView=View.inflate(pcontext, R.layout.findgbuy_list_item, null);
            holder=new ViewHolder();
            holder.findgbuy_item_img = (ImageView)convertView.findViewById(R.id.findgbuy_item_img);
            holder.findgbuy_item_from = (Button)convertView.findViewById(R.id.findgbuy_item_from);
            holder.findgbuy_item_name = (TextView)convertView.findViewById(R.id.findgbuy_item_name);
            holder.findgbuy_item_area =  (TextView)convertView.findViewById(R.id.findgbuy_item_area);
            holder.findgbuy_item_info = (TextView)convertView.findViewById(R.id.findgbuy_item_info);
            holder.findgbuy_item_price = (TextView)convertView.findViewById(R.id.findgbuy_item_price);
            holder.findgbuy_item_discount =  (TextView)convertView.findViewById(R.id.findgbuy_item_discount);
            holder.findgbuy_item_cnt = (TextView)convertView.findViewById(R.id.findgbuy_item_cnt);  
            convertView.setTag(holder);        
        }else {            
            holder=(ViewHolder)convertView.getTag();        
        }  
        
        // Guards against a position past the end of the list; in that case the view is returned
        // without being filled.
        if(position<list_data.size()){
            HashMap<String, Object> onemap = list_data.get(position);
            if(onemap!=null&&onemap instanceof HashMap){
                String imgstr = onemap.get("img").toString();
                String fromweb = onemap.get("from").toString();
                String name = onemap.get("name").toString();
                String area = onemap.get("area").toString();
                String info = onemap.get("info").toString();
                String price = onemap.get("price").toString();
                String discount = onemap.get("dis").toString();
                Integer count =  (Integer)onemap.get("cnt");
                Integer ismulti = (Integer) onemap.get("multi");
                
                if(imgstr!=null)
                {
                    // Hands the image address and the row's image view to the application's shared
                    // loader.
                    MeeetApplication.anseylodar.showimgAnsy(holder.findgbuy_item_img, imgstr, 1);
                }
                if(fromweb!=null){
                    holder.findgbuy_item_from.setText(fromweb);
                }
                if(name!=null)
                {
                    holder.findgbuy_item_name.setText(name);
                }
                // A multi value of 1 replaces the area with the fixed text 多店通用 (valid at many
                // stores); any other value shows the area string.
                if(ismulti==1){
                    holder.findgbuy_item_area.setText("多店通用");
                }else if(area!=null){
                    holder.findgbuy_item_area.setText(area);
                }
                if(info!=null)
                {
                    holder.findgbuy_item_info.setText(info);
                }
                if(price!=null)
                {
                    // Prefixes the yuan sign, so a price of 35 shows as ￥35.
                    holder.findgbuy_item_price.setText(String.format("￥%s", price));
                }
                if(discount!=null){                
                    // dis is read as a fraction and shown in tenths with 折. For example, 0.85
                    // times 10 gives 8.5, which prints as 8.50折. Float.valueOf throws
                    // NumberFormatException if the text is not a number.
                    float disf = Float.valueOf(discount) * 10 ;
                    holder.findgbuy_item_discount.setText(String.format("%.2f折", disf));
                }
                // %d formats the boxed Integer, so a count of 12 prints as 12个.
                holder.findgbuy_item_cnt.setText(String.format("%d个", count));
            }
        }
        return convertView;    
        }
    /**
     * Holds the row's child views so that rebinding a recycled row skips the lookups.
     */
    public final class ViewHolder{        
        public ImageView findgbuy_item_img;    
        public Button    findgbuy_item_from; 
        public TextView  findgbuy_item_name;    
        public TextView  findgbuy_item_area;    
        public TextView  findgbuy_item_info;
        public TextView  findgbuy_item_price;    
        public TextView  findgbuy_item_discount;    
        public TextView  findgbuy_item_cnt; 
        
    }
}
