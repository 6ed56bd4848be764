/*
 * Keeps app settings in the default SharedPreferences and ties them to connection configurations
 * read once from the bundled configurations.xml asset. The id stored under CURRENT_CONFIG picks a
 * configuration, and when none is stored the one flagged as default is used; values that belong to
 * one configuration live under keys prefixed with its id. configure(byte[]) applies an XML
 * preference document: each setting it carries is stored and locked against local edits, tasks are
 * reordered and custom order attributes saved, and the flat values then go through
 * configure(Properties). readPreferences builds the reverse document from the locked settings.
 * Every write goes through the one Editor created in the constructor.
 */
package com.brilario.mt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.brilario.android.util.XStream;
import com.brilario.mt.controller.WorkflowController;
import com.brilario.mt.dom.Config;
import com.brilario.mt.sync.preferences.CustomAttr;
import com.brilario.mt.sync.preferences.CustomListItem;
import com.brilario.mt.sync.preferences.DevicePreferences;
import com.brilario.mt.sync.preferences.Preference;
import com.brilario.mt.sync.preferences.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SharedPreferencesConfig {

  public static final String CURRENT_CONFIG = "current_config";
  private static final String CONFIG_KEY = "assistex";
  public static final String CAN_INIT_ON_BOOT = "can_init_on_boot";
  public static final String LAST_RELEASE = "last_release";
  public static final String DEFAULT_CURRENCY = "Руб.";

  /**
   * Shared by all methods, so a commit from setValue also writes any changes still queued on it.
   */
  private Context context;
  private SharedPreferences pref;
  private SharedPreferences.Editor editor;
  private List<Config> connectionConfigs;
  private Config defaultConnectionConfig;

  public SharedPreferencesConfig(Context context) {

    this.context = context;
    this.pref = PreferenceManager.getDefaultSharedPreferences(context);
    editor = pref.edit();

    try {
      XStream xs = new XStream();
      xs.processAnnotations(Config.class);
      xs.alias("List", ArrayList.class);
      // The list comes from the asset on each construction and cannot be modified by callers; a
      // missing or unreadable asset surfaces as a RuntimeException.
      connectionConfigs = Collections.unmodifiableList((List<Config>) xs.fromXML(context.getAssets().open("configurations.xml")));
      // The loop does not stop at the first match, so if several entries are flagged as default
      // the last one wins; if none is flagged, the default stays null.
      for (Config config : connectionConfigs) {
        if (config.isDefVersion()) {
          defaultConnectionConfig = config;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<Config> getConnectionConfigs() {
    return connectionConfigs;
  }

  public Config getDefaultConnectionConfig() {
    return defaultConnectionConfig;
  }

  /**
   * Looks up the stored id among the loaded configurations and falls back to the default when no
   * id is stored or the id matches no entry.
   */
  public Config currentConnectionConfig() {
    String configId = getValue(CURRENT_CONFIG);

    Config config = null;

    if (configId != null) {
      for (Config item : connectionConfigs) {
        if (item.getId().equals(configId)) {
          config = item;
          break;
        }
      }
    }

    if (config == null) {
      config = getDefaultConnectionConfig();
    }

    return config;
  }

  /**
   * The key is the configuration id plus ".db": with "prod" stored as current, the path is read
   * from "prod.db". With no current id stored, a default configuration must exist, because its id
   * is read directly.
   */
  public String getCurrentDbPath() {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      pathOfDB = getValue(pathOfDB + "." + "db");
    } else {
      throw new RuntimeException("Check configurations.xml");
    }

    return pathOfDB;
  }

  /**
   * Writes under the same "<id>.db" key that getCurrentDbPath reads, so a path set here is kept
   * per configuration.
   */
  public void setCurrentDbPath(String dbPath) {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      setValue(pathOfDB + "." + "db", dbPath);
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  public void removeCurrentDbPath() {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      editor.remove(pathOfDB + "." + "db");
      editor.commit();
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  /**
   * Same lookup as getCurrentDbPath but with the ".uid" suffix, e.g. "prod.uid".
   */
  public String getCurrentDbUid() {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      pathOfDB = getValue(pathOfDB + "." + "uid");
    } else {
      throw new RuntimeException("Check configurations.xml");
    }

    return pathOfDB;
  }

  public void setCurrentDbUid(String dbUid) {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      setValue(pathOfDB + "." + "uid", dbUid);
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  public void removeCurrentDbUid() {
    String pathOfDB = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (pathOfDB != null) {
      editor.remove(pathOfDB + "." + "uid");
      editor.commit();
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  /**
   * The image directory key is not prefixed with the configuration id, so it is shared by all
   * configurations.
   */
  public void setImgDirPath(String imgDirPath) {

    String config = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (config != null) {
      setValue("imgDirPath", imgDirPath);
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  public String getImgDirPath() {
    String config = getValue(CURRENT_CONFIG) != null ?
      getValue(CURRENT_CONFIG) : getDefaultConnectionConfig().getId();

    if (config != null) {
      return getValue("imgDirPath");
    } else {
      throw new RuntimeException("Check configurations.xml");
    }
  }

  /**
   * The stored value is XML written by configure(byte[]); when it is absent or fails to parse, an
   * empty list is returned.
   */
  public List<CustomAttr> orderCustomAttr() {
    List<CustomAttr> result = new ArrayList<>();
    String json = MT.properties().getAsString("orderCustomAttrs.list");
    if (json != null) {
      try {
        List<CustomAttr> list = (List<CustomAttr>) CustomAttr.getXs().fromXML(json);
        result = list;
      } catch (Exception e) {
      }
    }
    return result;
  }


  public String getValue(String key) {
    return pref.getString(key, null);
  }

  /**
   * Commits right away, so each call is a separate write to storage.
   */
  public void setValue(String key, String value) {
    editor.putString(key, value);
    editor.commit();
  }

  /**
   * Decodes the bytes with the platform default charset before parsing the XML.
   */
  public void configure(byte[] data) {
    Properties properties = new Properties();

    for (String fieldName : new String[]{
      "useWbXML",
      "allowBackgroundSync",
      "backgroundSyncInterval",
      "currency",
      "saveLocation",
      "imageQuality",
      "taskSequence",
      "stockVisibility",
      "saveEmptyStock",
      "onlyPacks",
      "orderExcludeZeroStocks",
      "downloadDocuments"
    }) {
      // по умолчанию все настройки доступны для локального изменения
      properties.put(fieldName + ".enabled", "true");
    }


    // Each preference sent in the document overwrites its local value and sets its ".enabled" flag
    // to "false", so settings left out of the document stay editable.
    DevicePreferences devicePreferences = (DevicePreferences) DevicePreferences.xs().fromXML(new String(data));
    for (Preference preference : devicePreferences.getSimple()) {
      properties.put(preference.getName(), preference.getValue());
      // настройки, пришедшие с сервера, блокируются для локального изменения
      properties.put(preference.getName() + ".enabled", "false");
    }

    if (devicePreferences.getTaskSequence() != null) {
      properties.put("taskSequence" + ".enabled", "false");
    }

    configure(properties);

    // The result follows the order of the server list: a local task whose doctype the server does
    // not mention is dropped, and a server doctype with no local task is skipped.
    if (devicePreferences.getTaskSequence() != null) {
      // оставляем только задачи, пришедшие с сервера, в его порядке
      List<WorkflowController.TaskItem> localList = WorkflowController.loadPreferences();
      Map<String, WorkflowController.TaskItem> localMap = new HashMap<>();
      for (WorkflowController.TaskItem item : localList) {
        localMap.put(item.getDoctype().name(), item);
      }
      List<WorkflowController.TaskItem> result = new ArrayList<>();
      for (Task serverTask : devicePreferences.getTaskSequence()) {
        if (localMap.get(serverTask.getDoctype()) != null) {
          WorkflowController.TaskItem item = localMap.get(serverTask.getDoctype());
          item.setDisabled(!serverTask.isEnabled());
          result.add(item);
        }
      }
      WorkflowController.savePreferences(result);
    }

    // An empty list is stored when the document has no custom attributes, so an earlier list does
    // not survive.
    List<CustomAttr> value = devicePreferences.getOrderCustomAttrs() != null
      ? devicePreferences.getOrderCustomAttrs() : new ArrayList<>();
    MT.properties().set("orderCustomAttrs.list", CustomAttr.getXs().toXML(value));

  }

  /**
   * Boolean keys keep their stored value when absent. String keys handled by stringFromConfig are
   * removed when absent. Enumerated keys accept only listed values and ignore anything else. Most
   * edits are queued and committed together at the end.
   */
  public void configure(Properties properties) {
    booleanFromConfig(properties, "useWbXML");
    booleanFromConfig(properties, "useWbXML" + ".enabled");
    stringFromConfig(properties, "currency");
    booleanFromConfig(properties, "currency" + ".enabled");
    booleanFromConfig(properties, "onlyPacks");
    booleanFromConfig(properties, "onlyPacks" + ".enabled");
    booleanFromConfig(properties, "saveEmptyStock");
    booleanFromConfig(properties, "saveEmptyStock" + ".enabled");
    booleanFromConfig(properties, "allowBackgroundSync");
    booleanFromConfig(properties, "allowBackgroundSync" + ".enabled");
    stringFromConfig(properties, "backgroundSyncInterval");
    booleanFromConfig(properties, "backgroundSyncInterval" + ".enabled");
    stringFromConfig(properties, "containerSize");
    stringFromConfig(properties, "densityFactor");
    stringFromConfig(properties, "minFillBound");
    // Only 1024, 800 or 640 are accepted; any other value leaves the stored imageQuality as it
    // was.
    if (properties.get("imageQuality") != null
      && ("1024".equals(properties.get("imageQuality"))
      || "800".equals(properties.get("imageQuality"))
      || "640".equals(properties.get("imageQuality")))) {
      editor.putString("imageQuality", (String) properties.get("imageQuality"));
    }
    booleanFromConfig(properties, "imageQuality" + ".enabled");

    // Builds the allowed set "0" through "4" for downloadDocuments.
    Set<String> downloadDocumentsValues = new HashSet<>();
    for (int i = 0; i < 5; i++) {
      downloadDocumentsValues.add(Integer.toString(i));
    }
    if (properties.get("downloadDocuments") != null
      && downloadDocumentsValues.contains(properties.get("downloadDocuments"))) {
      editor.putString("downloadDocuments",
        (String) properties.get("downloadDocuments"));
    }
    booleanFromConfig(properties, "downloadDocuments" + ".enabled");

    if (properties.get("stockVisibility") != null
      && ("1".equals(properties.get("stockVisibility")) || "0".equals(properties.get("stockVisibility")))) {
      editor.putString("stockVisibility", (String) properties.get("stockVisibility"));
    }
    booleanFromConfig(properties, "stockVisibility" + ".enabled");


    booleanFromConfig(properties, "orderExcludeZeroStocks");
    booleanFromConfig(properties, "orderExcludeZeroStocks" + ".enabled");
    booleanFromConfig(properties, "saveLocation");
    booleanFromConfig(properties, "saveLocation" + ".enabled");

    booleanFromConfig(properties, "taskSequence" + ".enabled");

    if (properties.get("have_new_version") != null) {
      editor.putString("have_new_version", (String) properties.get("have_new_version"));
    }


    // Fills in a default image directory under the public Pictures folder when none is set;
    // setImgDirPath commits here, which also writes the changes queued above.
    if (getImgDirPath() == null || "".equals(getImgDirPath())) {
      setImgDirPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/assistex");
    }

    editor.commit();
  }

  /**
   * Reports a setting only when it is locked, meaning its ".enabled" flag is false, except
   * currency, which is always included. Each read falls back to a fixed default, such as "800" for
   * imageQuality, when nothing is stored.
   */
  public byte[] readPreferences() {
    DevicePreferences preferences = new DevicePreferences();

    for (String fieldName : new String[]{
      "useWbXML",
      "allowBackgroundSync",
      "onlyPacks",
      "saveLocation",
      "saveEmptyStock",
      "orderExcludeZeroStocks"
    }) {
      // Flags default to true, so a setting that was never configured counts as editable and is
      // left out.
      if (!pref.getBoolean(fieldName + ".enabled", true)) {
        preferences.getSimple().add(new Preference(fieldName, Boolean.toString(pref.getBoolean(fieldName, true))));
      }
    }
    preferences.getSimple().add(new Preference("currency", pref.getString("currency", DEFAULT_CURRENCY)));
    if (!pref.getBoolean("imageQuality" + ".enabled", true)) {
      preferences.getSimple().add(new Preference("imageQuality", pref.getString("imageQuality", "800")));
    }
    if (!pref.getBoolean("stockVisibility" + ".enabled", true)) {
      preferences.getSimple().add(new Preference("stockVisibility", pref.getString("stockVisibility", "1")));
    }
    if (!pref.getBoolean("backgroundSyncInterval" + ".enabled", true)) {
      preferences.getSimple().add(new Preference("backgroundSyncInterval", pref.getString("backgroundSyncInterval", "60")));
    }
    if (!pref.getBoolean("taskSequence" + ".enabled", true)) {
      preferences.setTaskSequence(new ArrayList<>());
      List<WorkflowController.TaskItem> list = WorkflowController.loadPreferences();
      for (WorkflowController.TaskItem item : list) {
        preferences.getTaskSequence().add(new Task(item.getDoctype().name(), !item.isDisabled()));
      }
    }
    if (!pref.getBoolean("downloadDocuments" + ".enabled", true)) {
      preferences.getSimple().add(new Preference("downloadDocuments", pref.getString("downloadDocuments", "2")));
    }
    List<CustomAttr> orderCustomAttr = orderCustomAttr();
    preferences.setOrderCustomAttrs(new ArrayList<>());
    for (CustomAttr customAttr : orderCustomAttr) {
      // Copies each attribute into a new object, with its values list filled item by item, before
      // serialising.
      CustomAttr item = new CustomAttr();
      item.setId(customAttr.getId());
      item.setDisplayTitle(customAttr.getDisplayTitle());
      item.setDefaultValue(customAttr.getDefaultValue());
      item.setType(customAttr.getType());
      for (CustomListItem value : customAttr.getValues()) {
        item.getValues().add(value);
      }
      preferences.getOrderCustomAttrs().add(item);
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      DevicePreferences.xs().toXML(preferences, out);
      return out.toByteArray();
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        //ignore
      }
    }
  }

  /**
   * Boolean.parseBoolean yields true only for "true" ignoring case, so any other text present
   * under the key stores false.
   */
  private void booleanFromConfig(Properties properties, String key) {
    if (properties.get(key) != null) {
      boolean b = Boolean.parseBoolean((String) properties.get(key));
      editor.putBoolean(key, b);
    }
  }

  /**
   * Unlike booleanFromConfig, an absent key clears the stored value, so the stored copy of these
   * strings always matches the last configuration applied.
   */
  private void stringFromConfig(Properties properties, String key) {
    if (properties.get(key) != null) {
      editor.putString(key, (String) properties.get(key));
    } else if (pref.getString(key, null) != null) {
      editor.remove(key);
    }


  }
}
