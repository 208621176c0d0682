/*
 * Holds a plain implementation of the downloadable statistics descriptor: four strings set once by
 * the constructor and returned by the getters. The server's download listing prints them as "name:
 * display name, description (file name)".
 */
package com.jp.protection.priv.pro.lserver.mx;

public class Statistics {

	public static class DownloadableStatisticsDescriptorImpl implements StatisticsMBean.DownloadableStatisticsDescriptor {

		protected String name;
		protected String displayName;
		protected String description;
		protected String fileName;

		public DownloadableStatisticsDescriptorImpl(String name, String displayName, String description, String fileName) {
			this.name = name;
			this.displayName = displayName;
			this.description = description;
			this.fileName = fileName;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDescription() {
			return description;
		}

		public String getFileName() {
			return fileName;
		}
	}
}
