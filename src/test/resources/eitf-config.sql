-- The configuration rows the tests run on, in the Oracle EITF stand-in (as in the README).
insert into sys_user(user_id, user_name, password) values (1, 'admin', 'admin_pw');
create table eitf_po_headers(eitf_po_header_id bigint primary key, eitf_instance_id bigint, po_number varchar2(30), amount varchar2(30), creation_date date, created_by bigint, last_update_date date, last_updated_by bigint);
create sequence eitf_po_headers_s;
create table eitf_po_lines(eitf_po_line_id bigint primary key, eitf_instance_id bigint, po_number varchar2(30), item varchar2(100), creation_date date, created_by bigint, last_update_date date, last_updated_by bigint);
create sequence eitf_po_lines_s;
insert into eitf_interface_tables(table_code, eitf_table_name, eitf_table_pk_name) values ('PO_HEADER', 'eitf_po_headers', 'eitf_po_header_id'), ('PO_LINE', 'eitf_po_lines', 'eitf_po_line_id');
create table po_headers_v(header_id number(10), po_number varchar2(30), amount number(12,2));
insert into po_headers_v values (10, 'PO-1', 5.5), (10, 'PO-2', 6), (11, 'PO-3', 7);
insert into itf_interface_tables(interface_code, table_code, materialized_view, header_key_col1) values ('PO_EXPORT', 'PO_HEADER', 'po_headers_v', 'header_id');
insert into itf_interface_configs(interface_category_code, interface_code, channel_code) values ('PO', 'PO_EXPORT', 'CSV_WRITE');
insert into itf_global_config(sftp_host, sftp_port, business_group, system_code, webservice_user, webservice_password) values ('127.0.0.1', '2222', 'BG1', 'SRM', 'admin', 'admin_pw');
