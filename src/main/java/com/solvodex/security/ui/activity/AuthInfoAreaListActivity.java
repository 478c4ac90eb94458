/*
 * Shows a fixed list of region names, lets the user pick one, and hands the choice back to the
 * calling page as an activity result. setData pairs each name in addresses with the code at the
 * same index in codes, builds an AreaInfo for each pair and binds the list to AreaListAdapter.
 * Tapping a row looks the item up through the adapter, and resultArea returns it with RESULT_OK
 * and closes the page. setData uses the list view that initView looks up, so initView must have
 * run first.
 */
package com.solvodex.security.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvodex.security.R;
import com.solvodex.security.base.BaseActivity;
import com.solvodex.security.model.AreaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 地址选择页面
 */

public class AuthInfoAreaListActivity extends BaseActivity
{
    /**
     * Extra key for the chosen AreaInfo in the result intent. The caller must read the extra with
     * this same key.
     */
    public static final String AreaSelectResult="AreaSelectResult";
    /**
     * Looked up in initView. setData and its click listener both dereference it.
     */
    ListView mAreaListLV;
    //参保审核机构
    String[] addresses={
            "广东省省本级",
            "广州市",
            "韶关市",
            "深圳市",
            "珠海市",
            "汕头市",
            "佛山市",
            "江门市",
            "湛江市",
            "茂名市",
            "肇庆市",
            "惠州市",
            "梅州市",
            "汕尾市",
            "河源市",
            "阳江市",
            "清远市",
            "东莞市",
            "中山市",
            "潮州市",
            "揭阳市",
            "云浮市",

    };
    //对应的地区编码code
    int[] codes={
            449900,
            440100,
            440200,
            440300,
            440400,
            440500,
            440600,
            440700,
            440800,
            440900,
            441200,
            441300,
            441400,
            441500,
            441600,
            441700,
            441800,
            441900,
            442000,
            445100,
            445200,
            445300,

    };


    @Override
    public int bindLayout() {
        return R.layout.authinfo_area_list_activity_layout;
    }

    @Override
    public void initParms(Bundle parms) {

    }

    @Override
    public void initView(View view) {
        initBackTitleBar("选择地区",getResources().getColor(R.color.black));
        setButtomLine(0);
        mAreaListLV= view.findViewById(R.id.authinfo_area_list_lv);
    }

    @Override
    public void doBusiness(Context mContext) {
        setData();
    }
    /**
     * Created only once. The null check in setData stops a repeat call from replacing it.
     */
    AreaListAdapter areaListAdapter;
    private void setData() {
        List<AreaInfo> areaInfos=new ArrayList<>();
        // Names and codes are matched by index, so both arrays must keep the same order and
        // length. Index 3, for example, pairs 深圳市 with 440300. If codes were shorter than
        // addresses, this loop would throw ArrayIndexOutOfBoundsException.
        for(int i=0;i<addresses.length;i++){
            AreaInfo areaInfo=new AreaInfo();
            areaInfo.addressName=addresses[i];
            areaInfo.code=codes[i];
            areaInfos.add(areaInfo);

        }

        // On a repeat call the freshly built list is not given to the existing adapter, so the
        // rows on screen keep the first list.
        if(areaListAdapter==null){
            areaListAdapter=new AreaListAdapter(this,areaInfos);
             mAreaListLV.setAdapter(areaListAdapter);

        }
        mAreaListLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes straight from the list view, and getItemData bounds-checks it
                // before the lookup.
                resultArea(areaListAdapter.getItemData(position));
            }
        });
    }
    /**
     * Sets RESULT_OK and finishes, so the caller's result callback receives the chosen area.
     * Leaving through back instead keeps Android's default RESULT_CANCELED.
     */
    private void resultArea(AreaInfo areaInfo) {
               Intent resultIntent =new Intent();
                resultIntent.putExtra(AreaSelectResult,areaInfo);
                setResult(RESULT_OK,resultIntent);
                finish();

    }

    class AreaListAdapter extends  BaseAdapter{
        List<AreaInfo> areaInfos;
        Context mContext;
        public AreaListAdapter(Context mContext,List<AreaInfo> areaInfos) {
            this.areaInfos = areaInfos;
            this.mContext=mContext;
        }
        public void setData(List<AreaInfo> areaInfos){
            this.areaInfos = areaInfos;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            // A null list counts as zero rows rather than throwing.
            return areaInfos==null?0:areaInfos.size();
        }

        public AreaInfo getItemData(int position){
            // Returns null outside 0..size-1. With 22 items, position 21 gives the last area,
            // while 22 or -1 give null.
            return position <= areaInfos.size() - 1&& position>=0?areaInfos.get(position):null;
        }
        @Override
        public Object getItem(int position) {
            // Unlike getItemData, this has no bounds check, so an out-of-range position throws.
            return areaInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            AreaInfoViewHold holder;
            // A recycled row already carries its holder as its tag, so the TextView lookup runs
            // only when a new row is inflated.
            if (convertView == null) {
                // With a null parent, the layout params on the item layout's root are not applied.
                convertView = inflater.inflate(
                        R.layout.authinfo_area_list_item_layout, null);
                holder=new AreaInfoViewHold();
                holder.mAddressTv = convertView.findViewById(R.id.autninfo_area_list_item_addressname_tv);
                convertView.setTag(holder);
            }else{
                holder= (AreaInfoViewHold) convertView.getTag();
            }
            AreaInfo areaInfo = areaInfos.get(position);
            holder.mAddressTv.setText(areaInfo.addressName);
            return convertView;
        }
        class AreaInfoViewHold{
            TextView mAddressTv;
        }
    }

}
