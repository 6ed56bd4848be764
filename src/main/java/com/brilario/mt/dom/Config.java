/*
 * Holds one connection configuration read from XML through XStream. The annotations map the
 * element names "Config", "default", "https-port" and "https-auth-port" onto fields. XStream fills
 * fields directly, so most fields have only getters, and only the two app URL fields can be
 * changed after loading.
 */
package com.brilario.mt.dom;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Config")
public class Config {

      private String id;
      /**
       * Mapped from the "default" element; as a primitive it reads false when nothing sets it.
       */
      @XStreamAlias("default")
      private boolean defVersion;
      private String name;
      private String host;
      /**
       * Port values are kept as strings, exactly as read; nothing here parses them as numbers.
       */
      @XStreamAlias("https-port")
      private String httpsPost;
      @XStreamAlias("https-auth-port")
      private String httpsAuthPost;
      private String context;
      private String appLocationUrl;
      private String appVersionUrl;

      public String getId() {
            return id;
      }

      public String getName() {
            return name;
      }

      public String getHost() {
            return host;
      }

      public String getHttpsPost() {
            return httpsPost;
      }

      public String getHttpsAuthPost() {
            return httpsAuthPost;
      }

      public String getContext() {
            return context;
      }

      public boolean isDefVersion() {
            return defVersion;
      }

      public String getAppLocationUrl() {
            return appLocationUrl;
      }

      public void setAppLocationUrl(String appLocationUrl) {
            this.appLocationUrl = appLocationUrl;
      }

      public String getAppVersionUrl() {
            return appVersionUrl;
      }

      public void setAppVersionUrl(String appVersionUrl) {
            this.appVersionUrl = appVersionUrl;
      }
}
