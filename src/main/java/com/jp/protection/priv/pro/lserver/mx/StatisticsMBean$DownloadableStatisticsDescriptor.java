package com.jp.protection.priv.pro.lserver.mx;

// a statistics file that can be downloaded
public interface StatisticsMBean$DownloadableStatisticsDescriptor {

	String getName();

	String getDisplayName();

	String getDescription();

	String getFileName();
}
