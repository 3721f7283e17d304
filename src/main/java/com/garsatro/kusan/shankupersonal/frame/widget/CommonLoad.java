/*
 * Inflates one layout holding a progress area and a no-data panel, then switches between loading,
 * empty and loaded states by toggling the visibility of those two regions. A caller builds it
 * once, adds getView() to its own layout, and calls setLoading before a request, then setSuccess,
 * setNoData or setNoDataWithNoImage when the result arrives. Each setter sets both regions, so the
 * calls can come in any order.
 */
package com.garsatro.kusan.shankupersonal.frame.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsatro.kusan.shankupersonal.R;

/**
 * 加载中、加载完成、无数据等界面
 */
public class CommonLoad {

	private View view;
	private RelativeLayout progressBarRe;
	private LinearLayout nodataLL;
	private TextView nodataTxt;
	private ImageView nodataImg;
	
	public CommonLoad(Context context){
		view = LayoutInflater.from(context).inflate(R.layout.common_load, null);
		progressBarRe = (RelativeLayout) view.findViewById(R.id.progressBar_re);
		nodataLL = (LinearLayout) view.findViewById(R.id.nodata_ll);
		nodataTxt = (TextView) view.findViewById(R.id.nodata_txt);
		nodataImg = (ImageView) view.findViewById(R.id.nodata_img);
	}
	
	public void setLoading(){
		progressBarRe.setVisibility(View.VISIBLE);
		nodataLL.setVisibility(View.GONE);
	}
	
	public void setNoData(String msg){
		progressBarRe.setVisibility(View.GONE);
		nodataLL.setVisibility(View.VISIBLE);
		// Shown again in case setNoDataWithNoImage hid it earlier.
		nodataImg.setVisibility(View.VISIBLE);
		// Concatenating with an empty string turns a null msg into the visible text null instead
		// of failing.
		nodataTxt.setText(""+msg);
	}

	public void setNoDataWithNoImage(String msg){
		progressBarRe.setVisibility(View.GONE);
		nodataLL.setVisibility(View.VISIBLE);
		// The image is hidden here until the next setNoData.
		nodataImg.setVisibility(View.GONE);
		nodataTxt.setText(""+msg);
	}

	public void setSuccess(){
		progressBarRe.setVisibility(View.GONE);
		nodataLL.setVisibility(View.GONE);
	}
	
	public View getView(){
		return view;
	}
}
