/*
 * Expands one address template into every concrete address it covers. The template gives inclusive
 * ranges for building, unit, floor and room. Each address is a JSON object that copies the
 * template's street, area, residential area and create time, then adds one number for each level.
 * The output is ordered by building, then unit, then floor, then room, with room changing fastest.
 */
package com.telvalia.plugins;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AddressPlugin {
    static Logger log = Logger.getLogger(AddressPlugin.class);

    public JSONArray createAddress(JSONObject address) {
        JSONObject addressAdd = null;
        JSONArray result = new JSONArray();
        // The result size is the product of the four range lengths. For example, buildings 1 to 2,
        // units 1 to 1, floors 1 to 3 and rooms 1 to 2 give 2·1·3·2 = 12 objects. A min above its
        // max gives an empty range and so an empty result. getInt throws when a bound is missing
        // or not numeric.
        Integer building_min = address.getInt("f_building_min");
        Integer building_max = address.getInt("f_building_max");
        Integer unit_min = address.getInt("f_unit_min");
        Integer unit_max = address.getInt("f_unit_max");
        Integer floor_min = address.getInt("f_floor_min");
        Integer floor_max = address.getInt("f_floor_max");
        Integer room_min = address.getInt("f_room_min");
        Integer room_max = address.getInt("f_room_max");
        for (int i = building_min; i <= building_max; i++) {
            for (int j = unit_min; j <= unit_max; j++) {
                for (int m = floor_min; m <= floor_max; m++){
                    for (int n = room_min; n <= room_max; n++) {
                        addressAdd = new JSONObject();
                        // get throws if any of these four keys is missing, so the template must
                        // carry all of them.
                        addressAdd.put("f_street", address.get("f_street"));
                        addressAdd.put("f_area_id", address.get("f_area_id"));
                        addressAdd.put("f_residential_area", address.get("f_residential_area"));
                        addressAdd.put("f_create_time", address.get("f_create_time"));
                        addressAdd.put("f_building",i);
                        addressAdd.put("f_unit",j);
                        addressAdd.put("f_floor",m);
                        addressAdd.put("f_room",n);
                        result.put(addressAdd);
                    }
                }
            }

        }
        log.debug("生成的地址结果===》" + result);
        System.out.println();
        return result;
    }
}
