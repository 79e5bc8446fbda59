/*
 * Serves a JAX-RS resource that stores uploaded blobs, bulk-imports customer and meter records
 * from a spreadsheet, and streams stored image files back singly or zipped. The spreadsheet import
 * runs importExcel, then readSheet, then importARow once per data row, all inside one manually
 * opened Hibernate transaction, so the first bad row rolls back every row before it. The download
 * endpoints resolve a real file path through sqlServer and then either stream one file through
 * transformStream or pass the path list to getImageZip. The static maps act as allowed-value sets
 * for the import's enumerated columns.
 */
package com.telvalia.rs;

import com.telvalia.sql.SqlServer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Path("image")
@Scope("prototype")
@Component
@Transactional
public class ChengranService {
    /**
     * Runs the raw SQL lookups that turn stored file names or paper ids into f_realpath values for
     * the download endpoints.
     */
    @Autowired
    private SqlServer sqlServer;
    static Logger log = Logger.getLogger(ChengranService.class);
    
    /**
     * Each of these maps stores every key as its own value, so only containsKey matters;
     * importARow rejects any cell text that is not an exact key.
     */
    static Map<String,String> f_state_map = new HashMap<String,String>();//档案状态
    static Map<String,String> f_last_check_state_map = new HashMap<String,String>();//安检状态
    static Map<String,String> f_user_type_map = new HashMap<String,String>();//用户类型
    static Map<String,String> f_meter_diameter_map = new HashMap<String,String>();//表径
    static Map<String,String> f_meter_measurement_map = new HashMap<String,String>();//表计量类型
    static {
    	f_last_check_state_map.put("入户", "入户");
    	f_last_check_state_map.put("到访不遇", "到访不遇");
    	f_last_check_state_map.put("拒检", "拒检");
    	f_state_map.put("正常", "正常");
    	f_state_map.put("注销", "注销");
    	f_state_map.put("点火", "点火");
    	f_user_type_map.put("居民", "居民");
    	f_user_type_map.put("商业", "商业");
    	f_meter_diameter_map.put("G1.6", "G1.6");
    	f_meter_diameter_map.put("G2.5", "G2.5");
    	f_meter_diameter_map.put("G4", "G4");
    	f_meter_diameter_map.put("G6", "G6");
    	f_meter_diameter_map.put("G16", "G16");
    	f_meter_diameter_map.put("G25", "G25");
    	f_meter_diameter_map.put("G10", "G10");
    	
    	f_meter_measurement_map.put("流量计", "流量计");
    	f_meter_measurement_map.put("膜式表", "膜式表");
    }
    
    /**
     * Supplies the current Hibernate session for blob saving and for every lookup and save during
     * the spreadsheet import.
     */
    @Autowired
    private SessionFactory sessionFactory;

	/**
	 * Stores the request body as a blob in the dynamic-map entity named by EntityName, keyed by
	 * BlobId, and returns an empty string on success.
	 */
	@Path("savefile")
	@POST
	public String savefile(byte[] file, @QueryParam("FileName")String filename,
			@QueryParam("BlobId")String blob_id, @QueryParam("EntityName")String EntityName) {
		Map<String,Object> map = new HashMap<String, Object>();
		try {
			map.put("filename", filename);
			map.put("id", blob_id);
			Session session = sessionFactory.getCurrentSession();
			// The blob is built through the session's LobCreator so that it is bound to this
			// session before the map is saved.
			map.put("blob", Hibernate.getLobCreator(session).createBlob(file));
			// saveOrUpdate on a map updates the row when the given id already exists and inserts
			// it otherwise; flush forces the write inside this request so a database error becomes
			// the 500 below.
			session.saveOrUpdate(EntityName, map);
			session.flush();
		} catch (Exception e) {
			throw new WebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR);
		}
		return "";
	}
	
	/**
	 * 导入用户和表信息的excel文件
	 * @param is
	 * @param fileDisposition
	 * @return
	 */
    @POST
    @Path("importExcel")
    @Consumes("multipart/form-data")
    @Transactional(Transactional.TxType.NEVER)
    public String importExcel(@FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDisposition) {
    	// Replies with a JSON string: {"code":200} on success, otherwise code 500 with a Chinese
    	// message in result.
    	try {
    		JSONObject jo = new JSONObject();
			// Code 500 is preset so that every early return below only has to add its message.
			jo.put("code", 500);
			//1.打开workbook
			Workbook wb = getWorkBook(is);
			if(wb == null) {
				jo.put("result", "打开导入文件错误，请检查文件格式是否正确");
				return jo.toString();
			}
			//2.开事务
			Session session = sessionFactory.getCurrentSession();
    		// The method is marked TxType.NEVER, so no container transaction exists and this one
    		// is opened by hand; each exit path below must either commit it or roll it back.
    		session.beginTransaction();
			//3.读取第一个sheet，导入用户文件和表文件
    		String result = readSheet(wb, 0);
    		//4.如果错误，那么返回错误信息，并回滚事务
    		if(result == null) {
    			jo.put("result", "请检查导入文件格式是否正确");
    			session.getTransaction().rollback();
    			return jo.toString();
    		}
    		// A non-empty result is the message of the first row that failed, so the whole file is
    		// rejected and no row of it stays saved.
    		if(result.length() > 0) {
    			jo.put("result", result);
    			session.getTransaction().rollback();
    			return jo.toString();
    		}
    		//5.如果成功，提交事务
    		session.getTransaction().commit();
    		// Only an empty string from readSheet reaches here, meaning every data row was saved.
    		return "{\"code\":200}";
    	} catch (JSONException e) {
    		// JSONException is the only exception caught here; an exception thrown by the session
    		// calls leaves this method unhandled.
    		return "{\"code\":500, \"result\":\"未知错误，请联系管理员。\"}";
		}
    }

    /**
     * 读取一个sheet
     * @param wb
     * @param sheetNo
     * @return
     */
	private String readSheet(Workbook wb, int sheetNo) {
		// Returns null when the header is missing or wrong, the first row error message when a row
		// fails, and an empty string when every row imported.
		String line[] = null;
		Sheet sheet = wb.getSheetAt(sheetNo);
		int firstRowNum = sheet.getFirstRowNum();
		int lastRowNum = sheet.getLastRowNum();
		Row row = sheet.getRow(firstRowNum);
		if (row == null) {
			return null;
		}
		// The header must read 所属分公司 in its first cell and 备注 twenty-five cells later, which fixes
		// the 26-column layout that importARow indexes as line[0] to line[25]; a missing cell
		// throws and is also treated as a bad header.
		int firstCell = row.getFirstCellNum();
		//检测不符合第一行
		int lastCell = firstCell + 25;
		try {
			if (!row.getCell(firstCell).getStringCellValue().equals("所属分公司") ||
				!row.getCell(lastCell).getStringCellValue().equals("备注") ) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		// Caches checker name to user id across rows, so a checker named on many rows is queried
		// only once per import.
		HashMap<String, String> checkerMap = new HashMap<String, String>();
		String lineError;
		for (int rowNum = firstRowNum + 1; rowNum <= lastRowNum; rowNum++) {
			row = sheet.getRow(rowNum);
			if (row == null) {
				continue;
			}
			// A new array per row keeps values from the previous row from leaking into empty
			// cells; DataFormatter renders each cell as the text shown in the sheet, so numbers
			// and dates arrive as strings.
			line = new String[26];
			DataFormatter formatter = new DataFormatter();
			for (int cellNum = firstCell; cellNum <= lastCell; cellNum++) {
				Cell cell = row.getCell(cellNum);
				line[cellNum - firstCell] = formatter.formatCellValue(cell);
			}
			// rowNum is zero-based while the messages count rows from one, so the header is row 1
			// and the first data row, index 1, is reported as row 2.
			lineError = importARow(rowNum + 1, line, checkerMap);
			if (lineError != null) {
				return lineError;
			}
		}
		// Rows that are entirely absent from the sheet are skipped, not treated as errors.
		return "";
	}

	/**
	 * 打开workbook
	 * @param is
	 * @return
	 */
	private static Workbook getWorkBook(InputStream is) {
	    // Any failure to read the stream as a workbook, such as a file of another format, becomes
	    // null, which importExcel reports as a file-open error.
	    try {
	        return WorkbookFactory.create(is);
	    } catch (Exception e) {
	    	return null;
	    }
	}

	/**
	 * 导入某一行
	 * @param rowNum
	 * @param line
	 */
	private String importARow(int rowNum, String[] line, HashMap<String,String> checkerMap) {
		// Checks one 26-column row and saves one t_userfiles record plus one t_meterfiles record;
		// returns null on success or a message naming the row, with checks made in a fixed order
		// so only the first problem is reported.
		String f_subcompany;
		String f_userinfoid;
		String f_user_name;
		String f_user_phone;
		String f_residential_area;
		String f_building;
		String f_unit;
		String f_floor;
		String f_room;
		String f_address;
		String f_last_check_state;
		String f_last_check_date;
		String f_checker;
		String f_checker_id;
		String f_archive_date;
		String f_user_type;
		String f_state;
		String f_card_id;
		String f_meter_no;
		String f_meter_brand;
		String f_meter_measurement;
		String f_meter_diameter;
		String f_meter_reading;
		String f_meter_remain;
		String f_meter_total;
		String f_meter_accumulation;
		String f_remark;
		
		// Any unexpected exception, such as a failed query or save, is turned into the generic
		// message at the end so the caller still rolls back.
		try {
			//去掉空白
			trimAllCols(line);
	    	// Column 13 holds the checker name and column 0 the subcompany; both are required
	    	// before any database work is done.
	    	f_checker = line[13];
	    	f_subcompany = line[0];
	    	if (isNullOrEmpty(f_subcompany)) {
	    		return "第" + rowNum + "行没有所属分公司";
	    	}
	    	if (isNullOrEmpty(f_checker)) {
	    		return "第" + rowNum + "行没有安检负责人";
	    	}
	    	f_subcompany = f_subcompany.trim();
	    	f_checker = f_checker.trim();
	    	//获取session
			Session session = sessionFactory.getCurrentSession();
			//获取负责人的id
			if (checkerMap.containsKey(f_checker)) {
				f_checker_id = checkerMap.get(f_checker);
			} else {
				@SuppressWarnings("rawtypes")
				List list = session.createQuery("from t_user where name=:name").setParameter("name", f_checker).list();
				// Zero or several t_user rows with this name are both rejected, so the checker
				// must be unique by name.
				if (list.size() != 1) {
					return "第" + rowNum + "行找不到安检员" + f_checker;
				}
				// The id is turned into a String by concatenation with an empty string, so a
				// numeric id is stored as its decimal text.
				f_checker_id = ((Map)list.get(0)).get("id") + "";
				checkerMap.put(f_checker, f_checker_id);
			}
			//如果已经有该用户，直接返回重复
	      f_userinfoid = line[1];
	      if (isNullOrEmpty(f_userinfoid)) {
	    	  return "第" + rowNum + "行没有用户编号";
	      }
	      f_userinfoid = f_userinfoid.trim();
	      @SuppressWarnings("rawtypes")
	      List list = session.createQuery("from t_userfiles where f_userinfoid = :userinfoid").setParameter("userinfoid", f_userinfoid).list();
	      // A user number already present in t_userfiles rejects the row; numbers repeated within
	      // the same file are also caught, because earlier rows are already saved in the open
	      // session.
	      if (list.size() != 0) {
	    	  return "第" + rowNum + "行用户编号重复";
	      }
	      //检测用户名、电话号
	      f_user_name = line[2];
	      if (isNullOrEmpty(f_user_name)) {
	    	  return "第" + rowNum + "行没有用户名";
	      }
	      f_user_name = f_user_name.trim();
	      f_user_phone = line[3];
	      if (isNullOrEmpty(f_user_phone)) {
	    	  return "第" + rowNum + "行没有电话";
	      }
	      f_user_phone = f_user_phone.trim();
	      f_residential_area = line[4];
	      if (isNullOrEmpty(f_residential_area)) {
	    	  return "第" + rowNum + "行没有小区";
	      }
	      		      
	      //检测地址信息
	      f_unit = line[6];
	      if (isNullOrEmpty(f_unit)) {
	    	  return "第" + rowNum + "行没有单元";
	      }
	      f_building = line[5];
	      if (isNullOrEmpty(f_building)) {
	    	  return "第" + rowNum + "行没有楼号";
	      }
	      f_floor = line[7];
	      if (isNullOrEmpty(f_floor)) {
	    	  return "第" + rowNum + "行没有楼层";
	      }
	      f_room = line[8];
	      if (isNullOrEmpty(f_room)) {
	    	  return "第" + rowNum + "行没有房号";
	      }
	      f_address = line[9];
	      if (isNullOrEmpty(f_address)) {
	    	  return "第" + rowNum + "行没有地址";
	      }

	      //获取安检状态等
	      f_last_check_state = line[10];
	      if (isNullOrEmpty(f_last_check_state)) {
	    	  return "第" + rowNum + "行没有安检状态";
	      }
	      // The match is exact and case-sensitive, so only the three listed states pass.
	      if (!f_last_check_state_map.containsKey(f_last_check_state)) {
	    	  return "第" + rowNum + "行安检状态必须为入户、到访不遇、拒检";
	      }
	      
	      f_last_check_date = line[12];
	      if (isNullOrEmpty(f_last_check_date)) {
	    	  return "第" + rowNum + "行没有安检时间";
	      }
	      f_archive_date = line[11];
	      if (isNullOrEmpty(f_archive_date)) {
	    	  return "第" + rowNum + "行没有建档时间";
	      }
	      f_user_type = line[14];
	      if (isNullOrEmpty(f_user_type)) {
	    	  return "第" + rowNum + "行没有用户类型";
	      }
	      if (!f_user_type_map.containsKey(f_user_type)) {
	    	  return "第" + rowNum + "行用户类型必须为居民或商业";
	      }
	      f_state = line[15];
	      if (isNullOrEmpty(f_state)) {
	    	  return "第" + rowNum + "行没有档案状态";
	      }
	      if (!f_state_map.containsKey(f_state)) {
	    	  return "第" + rowNum + "行档案状态必须为正常、注销、点火";
	      }
	      // The remark column is optional and is the only column read without a presence check.
	      f_remark = line[25];	
	      Map<String,Object> map = new HashMap<String, Object>();
	      // Both dates are normalised to yyyy-MM-dd, and a null result from formatDate rejects the
	      // row.
	      f_last_check_date = formatDate(f_last_check_date);
	      if (f_last_check_date == null) {
	    	  return "第" + rowNum + "行安检日期格式出错，必须类似2015-5-30或5/30/2015";
	      }
	      map.put("f_last_check_date", f_last_check_date);
	      map.put("f_last_check_state", f_last_check_state);
	      map.put("f_checker", f_checker);
	      map.put("f_checker_id", f_checker_id);
	      map.put("f_user_name", f_user_name);
	      map.put("f_user_phone", f_user_phone);
	      map.put("f_userinfoid", f_userinfoid);
	      map.put("f_subcompany", f_subcompany);
	      f_archive_date = formatDate(f_archive_date);
	      if (f_archive_date == null) {
	    	  return "第" + rowNum + "行建档日期格式出错，必须类似2015-5-30或5/30/2015";
	      }
	      map.put("f_archive_date", f_archive_date);
	      map.put("f_user_type", f_user_type);
	      map.put("f_residential_area", f_residential_area);
	      map.put("f_building", f_building);
	      map.put("f_unit", f_unit);
	      map.put("f_floor", f_floor);
	      map.put("f_room", f_room);
	      map.put("f_address", f_address);
	      //安检标记为0，也就是未安检
	      map.put("f_sign", "0");
	      //设置输入日期
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	      // The input date is today's server date in yyyy-MM-dd format.
	      map.put("f_inputdate", sdf.format(new Date()));
	      //设置档案状态
	      map.put("f_state", f_state);
	      // DataFormatter returns an empty string for a blank cell, so the remark key is set even
	      // when the cell is empty.
	      if (f_remark != null) {
	    	  map.put("f_remark", f_remark);
	      }
	      f_card_id = line[16];
	      if (isNullOrEmpty(f_card_id)) {
	    	  return "第" + rowNum + "行没有卡号";
	      }
	      f_meter_no = line[17];
	      if (isNullOrEmpty(f_meter_no)) {
	    	  return "第" + rowNum + "行没有表号";
	      }
	      f_meter_brand = line[18];
	      if (isNullOrEmpty(f_meter_brand)) {
	    	  return "第" + rowNum + "行没有表品牌";
	      }
	      f_meter_measurement = line[19];
	      if (isNullOrEmpty(f_meter_measurement)) {
	    	  return "第" + rowNum + "行没有表计量类型";
	      }
	      if (!f_meter_measurement_map.containsKey(f_meter_measurement)) {
	    	  return "第" + rowNum + "行表计量类型必须为膜式表、流量计";
	      }
	      f_meter_diameter = line[20];
	      if (isNullOrEmpty(f_meter_diameter)) {
	    	  return "第" + rowNum + "行没有表径";
	      }
	      if (!f_meter_diameter_map.containsKey(f_meter_diameter)) {
	    	  return "第" + rowNum + "行表径必须为G1.6、G2.5 G4 G6  G10  G16  G25 ";
	      }
	      f_meter_reading = line[21];
	      if (isNullOrEmpty(f_meter_reading)) {
	    	  return "第" + rowNum + "行没有基表读数";
	      }
	      f_meter_remain = line[22];
	      if (isNullOrEmpty(f_meter_remain)) {
	    	  return "第" + rowNum + "行没有剩余气量";
	      }
	      f_meter_total = line[23];
	      if (isNullOrEmpty(f_meter_total)) {
	    	  return "第" + rowNum + "行没有总用气量";
	      }
	      f_meter_accumulation = line[24];
	      if (isNullOrEmpty(f_meter_accumulation)) {
	    	  return "第" + rowNum + "行没有总购气量";
	      }
	      //没有错误，保存用户和表
	      //创建map
	      HashMap map2 = new HashMap();
	      // The meter map links to the user both by f_userinfoid and, once the user is saved, by
	      // f_userfile_id.
	      map2.put("f_userinfoid", f_userinfoid);
	      map2.put("f_card_id", f_card_id);
	      map2.put("f_meter_no", f_meter_no);
	      map2.put("f_meter_brand", f_meter_brand);
	      map2.put("f_meter_measurement", f_meter_measurement);
	      map2.put("f_meter_diameter", f_meter_diameter);
	      try {
	    	  // The reading and the remaining volume are stored as Integer, while the total and
	    	  // accumulated columns are only checked to parse and are then stored as their
	    	  // original text; a value such as 12.5 fails all four checks.
	    	  map2.put("f_meter_reading", Integer.parseInt(f_meter_reading));
	      } catch (Exception e) {
	    	  return "第" + rowNum + "行基表读数不是数字";
	      }
	      try {
			map2.put("f_meter_remain", Integer.parseInt(f_meter_remain));
	      } catch (Exception e) {
	    	  return "第" + rowNum + "行剩余气量不是数字";
	      }
	      try {
			Integer.parseInt(f_meter_total);
			map2.put("f_meter_total", f_meter_total);
	      } catch (Exception e) {
	    	  return "第" + rowNum + "行总用气量不是数字";
	      }
	      try {
			Integer.parseInt(f_meter_accumulation);
			map2.put("f_meter_accumulation", f_meter_accumulation);
	      } catch (Exception e) {
	    	  return "第" + rowNum + "行累积购气量不是数字";
	      }
	      //保存用户档案
	      map.put("f_card_id", f_card_id);
	      // The user record must be saved first because the meter record needs the id that
	      // saveOrUpdate writes into map.
	      session.saveOrUpdate("t_userfiles", map);
	      //获取用户档案的id
	      String f_userfile_id = (String)(map.get("id"));
	      // The id is cast to String, so the mapped t_userfiles id is expected to be a string
	      // type.
	      map2.put("f_userfile_id", f_userfile_id);
	      //保存表
	      session.save("t_meterfiles", map2);
	      
	      return null;
		} catch (Exception e) {
			// The generic message carries no row number.
			return "未知错误";
		}
	}

	/**
	 * 去掉所有字段的空白字符
	 * @param line
	 */
	private void trimAllCols(String[] line) {
		// The array is changed in place, so later reads of line see the trimmed values.
		for (int i = 0; i < line.length; i++) {
			if (!isNullOrEmpty(line[i])) {
				line[i] = line[i].trim();
			}
		}
	}
	
	/**
	 * 返回是否为null、空白
	 * @param str
	 * @return
	 */
	private boolean isNullOrEmpty(String str) {
		// A string made only of whitespace counts as empty.
		return str == null || str.trim().length() == 0;
	}

	/**
	 * A slash selects the month/day/year form, for example 5/30/2015, and a dash selects
	 * year-month-day, for example 2015-5-30; text with neither gives null.
	 */
	private String formatDate(String adate) {
		if (adate.indexOf('/') != -1) {
			return formatDate(adate, '/');
		} else if (adate.indexOf('-') != -1) {
			return formatDate(adate, '-');
		} else {
			return null;
		}
	}
	/**
	 * 格式化日期为yyyy-MM-dd
	 * @param strDate
	 * @param delimiter
	 * @return
	 */
	private String formatDate(String strDate, char delimiter) {
	  	// Returns a yyyy-MM-dd string, or null when a part does not parse, the year falls outside
	  	// 1900 to 2050, or the day does not exist in that month.
	  	try {
	  		Date aDate = null;
	  		int y;
	  		int m;
	  		int d;
	      	if (delimiter == '/') {
	      		// The last slash separates the year and the first slash separates month from day;
	      		// for 5/30/2015 this gives y=2015, m=5, d=30.
	      		int pos = strDate.lastIndexOf('/');
	      		String strYear = strDate.substring(pos + 1);
	      		y = Integer.parseInt(strYear);
	      		int pos2 = strDate.indexOf('/');
	      		String strMonth = strDate.substring(0, pos2);
	      		m = Integer.parseInt(strMonth);
	      		String strDay = strDate.substring(pos2 + 1, pos);
	      		d = Integer.parseInt(strDay);
	      		if (y < 1900 || y > 2050) {
	      			return null;
	      		}
	      		// The deprecated Date constructor takes the year minus 1900 and a zero-based
	      		// month, and rolls excess days into the next month.
	      		aDate = new Date(y - 1900, m - 1 , d);
	      	} else {
	      		// In the dash form the order is reversed: 2015-5-30 gives y=2015 from before the
	      		// first dash, m=5 between the dashes and d=30 after the last.
	      		int pos = strDate.lastIndexOf('-');
	      		String strDay = strDate.substring(pos + 1);
	      		d = Integer.parseInt(strDay);
	      		int pos2 = strDate.indexOf('-');
	      		String strYear = strDate.substring(0, pos2);
	      		y = Integer.parseInt(strYear);
	      		String strMonth = strDate.substring(pos2 + 1, pos);
	      		m = Integer.parseInt(strMonth);
	      		if (y < 1900 || y > 2050) {
	      			return null;
	      		}
	      		aDate = new Date(y - 1900, m - 1 , d);
	      	}
	      	// Catches rolled-over dates: 2015-2-30 becomes March 2, its month no longer equals 1,
	      	// so the text is rejected; an out-of-range month such as 13 fails the same way.
	      	if (aDate.getMonth() != m - 1 || aDate.getDate() != d) {
	      		return null;
	      	}
	      	SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
	      	return sdf.format(aDate);
		} catch (Exception e) {
			return null;
		}
	}
    
	@Path("file/{name}")
    @GET
    public String getimage(@Context HttpServletResponse response, @PathParam("name") String name) {
        try {
            // Takes the first t_files row whose f_filename equals the path segment, with single
            // quotes doubled in the literal, and returns null when no row or no file exists.
            JSONArray array = sqlServer.query("select f_realpath from t_files where f_filename = '" + name.replace("'", "''") + "'");
            if (array.length() == 0) {
            	return null;
            }
            org.json.JSONObject map = array.getJSONObject(0);
            String filename = map.getString("f_realpath");
            File file = new File(filename);
            if (!file.exists()) {
            	return null;
            }
            try (FileInputStream in = new FileInputStream(file)) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setContentType("application/octet-stream");
                // The attachment name is the full stored f_realpath, not only the file's base
                // name.
                response.setHeader("Content-Disposition", "attachment;filename=\"" + filename + "\"");
                OutputStream os = new BufferedOutputStream(response.getOutputStream());

                // Any exception while streaming is printed and the method still returns an empty
                // string.
                transformStream(in, os);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		return "";
    }
	
    /**
     * Zips every existing file in the path list into a temporary file and then copies that file to
     * the servlet response; an empty list gives 404 and any exception gives 500.
     */
    private Response getImageZip(HttpServletResponse servletResponse, JSONArray array) {
        File tempZipFile = null;
        try {
            if (array.length() == 0) {
                return Response.status(Response.Status.NOT_FOUND).build();
            }

            // The archive is built on disk first so the response headers are set only after every
            // entry was written without error.
            tempZipFile = File.createTempFile("tempImages", ".zip");

            // Entries are deduplicated by base file name, so two different paths ending in the
            // same name yield only the first one; paths whose file is missing are skipped, which
            // can produce an empty archive.
            Set<String> entryNames = new HashSet<String>();
            try (ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(tempZipFile.toPath()))) {
                for (int i = 0; i < array.length(); i++) {
                    org.json.JSONObject map = array.getJSONObject(i);
                    String filename = map.getString("f_realpath");
                    File file = new File(filename);

                    // 同名的图片（同一张图片被几个查询列出）只打包一次
                    if (file.exists() && entryNames.add(file.getName())) {
                        ZipEntry zipEntry = new ZipEntry(file.getName());
                        zipOut.putNextEntry(zipEntry);
                        try (FileInputStream fis = new FileInputStream(file)) {
                            byte[] bytes = new byte[1024];
                            int length;
                            // read returns -1 at end of file, which ends the loop; a return of 0
                            // only writes nothing.
                            while ((length = fis.read(bytes)) >= 0) {
                                zipOut.write(bytes, 0, length);
                            }
                        }
                        zipOut.closeEntry();
                    }
                }
            }

            // Set the response headers
            servletResponse.setContentType("application/zip");
            // The download is always named images.zip, whatever paper id was requested.
            servletResponse.setHeader("Content-Disposition", "attachment; filename=\"images.zip\"");
            servletResponse.setStatus(HttpServletResponse.SC_OK);

            // 直接将 ZIP 文件的内容写入到响应的输出流中
            try (FileInputStream fis = new FileInputStream(tempZipFile)) {
                byte[] buffer = new byte[1024];
                OutputStream os = servletResponse.getOutputStream();
                int bytesRead;

                // The archive is copied in 1024-byte chunks straight to the servlet output stream.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }

                os.flush();
            }

            // 返回成功响应
            return Response.ok().build();
        } catch (Exception e) {
            e.printStackTrace();
            return Response.serverError().build();
        } finally {
            // 临时ZIP文件在响应写出后删除
            if (tempZipFile != null) {
                // The finally block runs after the archive was copied or after a failure, so the
                // temporary file is removed on every path.
                tempZipFile.delete();
            }
        }
    }

	@Path("file_all/{id}")
    @GET
    public Response getImageAll(@Context HttpServletResponse servletResponse, @PathParam("id") String id) {
        try {
        	String safeId = id.replace("'", "''");
        	// Collects the device item images linked to the paper through t_paper_devices.
        	JSONArray array = sqlServer.query("SELECT tf.f_realpath FROM t_files tf LEFT JOIN t_devices_items tdi ON tdi.f_path = tf.f_filename LEFT JOIN t_paper_devices tpd ON tdi.f_device_id = tpd.id WHERE tpd.f_paper_id = '" + safeId + "'");
        	// Collects the overall images stored for the paper in t_paper_overall_imgs.
        	JSONArray array2 = sqlServer.query("SELECT tf.f_realpath FROM t_files tf LEFT JOIN t_paper_overall_imgs tpoi ON tpoi.f_overall_path = tf.f_filename WHERE tpoi.f_paper_id = '" + safeId + "'");
        	// Collects the signature image whose name is stored in f_sign_path of the
        	// t_check_paper row with this id.
        	JSONArray array3 = sqlServer.query("SELECT tf.f_realpath FROM t_files tf LEFT JOIN t_check_paper tcp ON tcp.f_sign_path = tf.f_filename WHERE tcp.id = '" + safeId + "'");
        	
        	// The three result sets are appended into the first array, so one archive holds
        	// device, overall and signature images, with names deduplicated in getImageZip.
        	return getImageZip(servletResponse, array.putAll(array2).putAll(array3));
        } catch (Exception e) {
            // 处理异常并返回相应的错误信息
            e.printStackTrace();
            return Response.serverError().build();
        }
    }
	
	@Path("file_devices/{id}")
    @GET
    public Response getImageDevices(@Context HttpServletResponse servletResponse, @PathParam("id") String id) {
        try {

            // Uses the same device item query as getImageAll, without the overall and signature
            // images.
            JSONArray array = sqlServer.query("SELECT tf.f_realpath FROM t_files tf LEFT JOIN t_devices_items tdi ON tdi.f_path = tf.f_filename LEFT JOIN t_paper_devices tpd ON tdi.f_device_id = tpd.id WHERE tpd.f_paper_id = '" + id.replace("'", "''") + "'");

            return getImageZip(servletResponse, array);

        } catch (Exception e) {
            // 处理异常并返回相应的错误信息
            e.printStackTrace();
            return Response.serverError().build();
        }
    }
	
	@Path("file_overall/{id}")
    @GET
    public Response getImageOverall(@Context HttpServletResponse servletResponse, @PathParam("id") String id) {
        try {

            // Uses the same overall image query as getImageAll, without the device and signature
            // images.
            JSONArray array = sqlServer.query("SELECT tf.f_realpath FROM t_files tf LEFT JOIN t_paper_overall_imgs tpoi ON tpoi.f_overall_path = tf.f_filename WHERE tpoi.f_paper_id = '" + id.replace("'", "''") + "'");

            return getImageZip(servletResponse, array);

        } catch (Exception e) {
            // 处理异常并返回相应的错误信息
            e.printStackTrace();
            return Response.serverError().build();
        }
    }

    /**
     * 读取流
     *
     * @param is
     * @param os
     */
	public void transformStream(InputStream is, OutputStream os)
    {
        try {
            // The buffer size is what available() reports at this moment, and the loop then reuses
            // that buffer until read returns -1.
            byte[] buffer = new byte[is.available()];
            System.out.println("buffer---"+buffer.length);
            // When available() reports zero bytes, the method returns without writing anything to
            // os.
            if (buffer.length == 0) {
                return;
            }
            int length = is.read(buffer);
            while (length != -1) {
                os.write(buffer, 0, length);
                length = is.read(buffer);
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
