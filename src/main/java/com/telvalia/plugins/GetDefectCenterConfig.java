/*
 * Filters and checks defect records against a list of rules read from the classpath file
 * defectCenterConfigList.json. Every public call reads the file again through
 * getResourceByConfigJson. If the read fails, the error is logged and the rule list counts as
 * empty, so the filter returns nothing and the check returns false. The filter matches by
 * containment of the rule's type, name and value within the record's. The check needs exact
 * equality plus the is_curtail flag.
 */
package com.telvalia.plugins;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.odftoolkit.odfdom.converter.core.utils.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 验证某个缺陷，是否在可抄可核配置中
 */
public class GetDefectCenterConfig {
    private static final Logger log = Logger.getLogger(GetDefectCenterConfig.class);

    private static final String DEFECT_CENTER_CONFIG_NAME =  "defectCenterConfigList.json";

    /**
     * 按配置筛选缺陷
     */
    public static JSONArray getDefectCenterCompareSource(JSONArray defectCenter, String search_source) {
        JSONArray resourceByConfigJson = getResourceByConfigJson();
        if (resourceByConfigJson.isEmpty()){
            return new JSONArray();
        }
        JSONArray objects = new JSONArray();
        // Each record is added at most once, because the break after the first admitting rule
        // stops later rules from adding it again.
        for (int i= 0;i < defectCenter.length(); i++ ){
            JSONObject defectItem = defectCenter.getJSONObject(i);
            for (int j= 0; j < resourceByConfigJson.length(); j++ ){
                JSONObject defectConfigItem = resourceByConfigJson.getJSONObject(j);
                // The record text must contain the rule text, so a rule value of "A" matches a
                // record value of "AB". A missing record field counts as empty and only matches an
                // empty rule text. getString throws if a rule lacks one of the three keys.
                if (defectItem.optString("f_defect_type", "").
                        contains(defectConfigItem.getString("f_defect_type")) &&
                        defectItem.optString("f_defect_name", "").
                                contains(defectConfigItem.getString("f_defect_name")) &&
                        defectItem.optString("f_defect_value", "").
                                contains(defectConfigItem.getString("f_defect_value"))
                ) {
                    // 筛选条件来源于营收, 则筛选属于可抄可核缺陷
                    if ("营收".equals(search_source)) {
                        // For the two named sources, only a rule with is_keep_clear set admits a
                        // record. A match on a rule without the flag moves on to the next rule
                        // instead of rejecting the record.
                        if (defectConfigItem.optBoolean("is_keep_clear", false)) {
                            objects.put(defectItem);
                            break;
                        }
                    }
                    // 筛选条件来源于微信, 同样筛选属于可抄可核缺陷
                    else if ("微信".equals(search_source)) {
                        if (defectConfigItem.optBoolean("is_keep_clear", false)) {
                            objects.put(defectItem);
                            break;
                        }
                    }
                    else {
                        // Any other source, null included, keeps the record on its first matching
                        // rule, whatever the rule's flags.
                        objects.put(defectItem);
                        break;
                    }
                }
            }
        }
        return objects;
    }

    /**
     *  验证某组缺陷中是否存在配置内容
     */
    public static Boolean getDefectCenterCompareConfigIsTrue(JSONArray defectCenter) {
        JSONArray resourceByConfigJson = getResourceByConfigJson();
        if (resourceByConfigJson.isEmpty()){
            return false;
        }
        for (int i= 0;i < defectCenter.length(); i++ ){
            JSONObject defectItem = defectCenter.getJSONObject(i);
            for (int j= 0; j < resourceByConfigJson.length(); j++ ){
                JSONObject defectConfigItem = resourceByConfigJson.getJSONObject(j);
                // Here the roles are reversed. A missing rule field counts as empty, while
                // getString throws if a record lacks a field. The method returns on the first
                // exact record and rule match whose is_curtail is true.
                if (defectConfigItem.optString("f_defect_type", "").
                        equals(defectItem.getString("f_defect_type")) &&
                        defectConfigItem.optString("f_defect_name", "").
                                equals(defectItem.getString("f_defect_name")) &&
                        defectConfigItem.optString("f_defect_value", "").
                                equals(defectItem.getString("f_defect_value")) &&
                        defectConfigItem.optBoolean("is_curtail", false)
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     *  获取resource文件夹下的缺陷配置
     */
    private static JSONArray getResourceByConfigJson() {
        // getFile needs the resource to resolve to a file on disk. Otherwise the IOException
        // branch returns the empty list.
        Resource resource = new ClassPathResource(DEFECT_CENTER_CONFIG_NAME);
        try (InputStream in = Files.newInputStream(resource.getFile().toPath())) {
            return new JSONArray(IOUtils.toString(in));
        } catch (IOException e) {
            log.error("读取Resource下的配置文件" + DEFECT_CENTER_CONFIG_NAME + "错误，原因为" + e);
            return new JSONArray();
        }
    }

    public static void main(String[] args) {

        JSONArray defectCenterCompareSource = getDefectCenterCompareSource(null, "");
        System.out.println(defectCenterCompareSource);
    }
}
