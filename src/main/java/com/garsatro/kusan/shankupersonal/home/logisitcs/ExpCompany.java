/*
 * Holds one courier company as shown in the company list: its logo URL, short display name, pinyin
 * code sent as the tracking type, and a status flag that separates the common group from the full
 * list.
 */
package com.garsatro.kusan.shankupersonal.home.logisitcs;

public class ExpCompany {

	private String logoUrl;
	private String expCompany_shortName;
	private String expCompany_pinyin;
	/**
	 * ExpCompanyListActivity sets 1 for entries from the reply's "often" array and 0 for entries
	 * from "all"; the adapter's letter lookup only scans rows with status 0.
	 */
	private int expCompany_status;// 0 全部 只有首字母 1 常用

	public String getExpCompany_shortName() {
		return expCompany_shortName;
	}

	public void setExpCompany_shortName(String expCompany_shortName) {
		this.expCompany_shortName = expCompany_shortName;
	}

	public String getExpCompany_pinyin() {
		return expCompany_pinyin;
	}

	public void setExpCompany_pinyin(String expCompany_pinyin) {
		this.expCompany_pinyin = expCompany_pinyin;
	}

	public int getExpCompany_status() {
		return expCompany_status;
	}

	public void setExpCompany_status(int expCompany_status) {
		this.expCompany_status = expCompany_status;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}
	
	

}
