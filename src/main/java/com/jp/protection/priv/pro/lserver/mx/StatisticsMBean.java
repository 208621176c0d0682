package com.jp.protection.priv.pro.lserver.mx;

public interface StatisticsMBean {

	// a statistics file that can be downloaded
	public interface DownloadableStatisticsDescriptor {

		String getName();

		String getDisplayName();

		String getDescription();

		String getFileName();
	}
}
