-- PostgreSQL schema: every table the program reads or writes; applied at start, missing tables only
CREATE TABLE IF NOT EXISTS t_user (id varchar PRIMARY KEY, name varchar);
CREATE TABLE IF NOT EXISTS t_userfiles (id varchar PRIMARY KEY, f_userinfoid varchar, f_user_name varchar,
    f_user_phone varchar, f_subcompany varchar, f_residential_area varchar, f_building varchar, f_unit varchar,
    f_floor varchar, f_room varchar, f_address varchar, f_last_check_state varchar, f_last_check_date varchar,
    f_checker varchar, f_checker_id varchar, f_archive_date varchar, f_user_type varchar, f_state varchar,
    f_card_id varchar, f_sign varchar, f_inputdate varchar, f_remark varchar);
CREATE TABLE IF NOT EXISTS t_meterfiles (id varchar PRIMARY KEY, f_userfile_id varchar, f_userinfoid varchar,
    f_card_id varchar, f_meter_no varchar, f_meter_brand varchar, f_meter_measurement varchar,
    f_meter_diameter varchar, f_meter_reading integer, f_meter_remain integer, f_meter_total varchar,
    f_meter_accumulation varchar);
CREATE TABLE IF NOT EXISTS t_files (id serial PRIMARY KEY, f_filename varchar, f_realpath varchar,
    f_uploaddate timestamp, defname varchar);
CREATE TABLE IF NOT EXISTS t_devices_items (id serial PRIMARY KEY, f_device_id varchar, f_path varchar);
CREATE TABLE IF NOT EXISTS t_paper_devices (id varchar PRIMARY KEY, f_paper_id varchar);
CREATE TABLE IF NOT EXISTS t_paper_overall_imgs (id serial PRIMARY KEY, f_paper_id varchar, f_overall_path varchar);
CREATE TABLE IF NOT EXISTS t_check_plan_item (id varchar PRIMARY KEY, f_check_version varchar);
CREATE TABLE IF NOT EXISTS t_check_paper (id varchar PRIMARY KEY, f_userinfoid integer, f_check_item_id varchar,
    f_entry_status varchar, f_defect_content varchar, f_upload_date timestamp, f_sign_path varchar);
CREATE TABLE IF NOT EXISTS t_userinfo (f_userinfo_id integer PRIMARY KEY, version integer, f_user_name varchar,
    f_user_state varchar, f_orgid integer, f_orgname varchar, f_depid integer, f_depname varchar);
CREATE TABLE IF NOT EXISTS t_userproperties (id serial PRIMARY KEY, f_userinfo_id integer,
    f_parameter_key varchar, f_state varchar);
CREATE TABLE IF NOT EXISTS t_device_state (id varchar PRIMARY KEY, f_realtime varchar, f_datetime varchar,
    f_up_time varchar, f_state varchar);
CREATE TABLE IF NOT EXISTS t_files_upload_logs (id varchar PRIMARY KEY, f_excute_date varchar,
    f_upload_start_date varchar, f_upload_end_date varchar, f_result varchar, f_upload_sql varchar, f_state varchar);
CREATE TABLE IF NOT EXISTS t_blob (id varchar PRIMARY KEY, filename varchar, blob oid);
