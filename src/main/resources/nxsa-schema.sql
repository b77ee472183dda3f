-- NXSA archive database: one table per entity of NXSAModel (one column per attribute),
-- then the user accounts, grants and logs. Loaded by the README's database command and by the tests.

CREATE TABLE epic_observation_image (
	epic_observation_image_oid integer PRIMARY KEY,
	epic_observation_image_id varchar,
	observation_oid integer,
	fits_location varchar,
	icon bytea,
	icon_preview bytea
);

CREATE TABLE epic_source (
	epic_source_oid integer PRIMARY KEY,
	epic_source_id varchar,
	observation_oid integer,
	ra_obj double precision,
	dec_obj double precision
);

CREATE TABLE epic_source_cat (
	epic_source_cat_oid integer PRIMARY KEY,
	epic_source_cat_id varchar,
	observation_oid integer,
	ra_obj double precision,
	dec_obj double precision,
	sum_flag integer
);

CREATE TABLE epic_xmm_stack_cat (
	epic_xmm_stack_cat_oid integer PRIMARY KEY,
	epic_xmm_stack_cat_id varchar,
	ra_obj double precision,
	dec_obj double precision
);

CREATE TABLE exposure (
	exposure_oid integer PRIMARY KEY,
	exposure_id varchar,
	observation_oid integer,
	instrument_mode_oid integer,
	is_scientific boolean,
	filter varchar
);

CREATE TABLE exposure_image (
	exposure_image_oid integer PRIMARY KEY,
	exposure_image_id varchar,
	exposure_oid integer,
	fits_location_bkg varchar,
	icon bytea,
	icon_preview bytea
);

CREATE TABLE ingest_queue (
	ingest_queue_oid integer PRIMARY KEY,
	ingest_queue_id varchar,
	observation_id varchar,
	type varchar,
	date_ingest_requested timestamp,
	date_ingest_started timestamp,
	date_ingest_finished timestamp,
	status integer
);

CREATE TABLE instrument_mode (
	instrument_mode_oid integer PRIMARY KEY,
	instrument_mode_id varchar,
	instrument varchar,
	mode varchar
);

CREATE TABLE observation (
	observation_oid integer PRIMARY KEY,
	observation_id varchar,
	proposal_oid integer,
	revolution integer,
	target varchar,
	ra_nom double precision,
	dec_nom double precision,
	start_utc timestamp,
	end_utc timestamp,
	duration bigint,
	proprietary_end_date timestamp,
	odf_proc_date timestamp,
	pps_proc_date timestamp,
	pps_version varchar
);

CREATE TABLE om_source (
	om_source_oid integer PRIMARY KEY,
	om_source_id varchar,
	observation_oid integer,
	ra_obj double precision,
	dec_obj double precision
);

CREATE TABLE om_source_cat (
	om_source_cat_oid integer PRIMARY KEY,
	om_source_cat_id varchar,
	observation_oid integer,
	ra_obj double precision,
	dec_obj double precision
);

CREATE TABLE proposal (
	proposal_oid integer PRIMARY KEY,
	proposal_id varchar,
	type varchar,
	ao integer,
	category varchar
);

CREATE TABLE proposal_observation_info (
	proposal_observation_info_oid integer PRIMARY KEY,
	proposal_observation_info_id varchar,
	observation_id varchar,
	otac_id varchar
);

CREATE TABLE rgs_fluxed_observation_image (
	rgs_fluxed_observation_image_oid integer PRIMARY KEY,
	rgs_fluxed_observation_image_id varchar,
	observation_oid integer,
	icon bytea,
	icon_preview bytea
);

CREATE TABLE rgs_source (
	rgs_source_oid integer PRIMARY KEY,
	rgs_source_id varchar,
	observation_oid integer,
	src_num integer,
	ra_obj double precision,
	dec_obj double precision
);

CREATE TABLE slew_exposure (
	slew_exposure_oid integer PRIMARY KEY,
	slew_exposure_id varchar,
	slew_observation_oid integer,
	ra double precision,
	dec double precision,
	start_utc timestamp,
	end_utc timestamp,
	naxis integer,
	naxis1 integer,
	naxis2 integer,
	fits_location varchar
);

CREATE TABLE slew_observation (
	slew_observation_oid integer PRIMARY KEY,
	slew_observation_id varchar,
	revolution integer
);

CREATE TABLE slew_source (
	slew_source_oid integer PRIMARY KEY,
	slew_source_id varchar,
	slew_exposure_oid integer,
	ra double precision,
	dec double precision
);

CREATE TABLE slew_source_cat (
	slew_source_cat_oid integer PRIMARY KEY,
	slew_source_cat_id varchar,
	slew_exposure_oid integer,
	ra_b6 double precision,
	dec_b6 double precision,
	ra_b7 double precision,
	dec_b7 double precision,
	ra_b8 double precision,
	dec_b8 double precision,
	date_obs timestamp,
	date_end timestamp
);

CREATE TABLE nxsa_user (
	user_name varchar PRIMARY KEY,
	password varchar NOT NULL,
	name varchar, surname varchar, email varchar, institute varchar, address1 varchar, address2 varchar,
	town varchar, state varchar, zip_code varchar, country varchar, phone_number varchar, fax varchar,
	is_privileged boolean NOT NULL DEFAULT FALSE,
	is_xat_admin boolean NOT NULL DEFAULT FALSE,
	is_pi boolean NOT NULL DEFAULT FALSE,
	register_date timestamp,
	last_login timestamp,
	last_logout timestamp
);

CREATE TABLE user_proposal (
	user_name varchar REFERENCES nxsa_user ON UPDATE CASCADE ON DELETE CASCADE,
	proposal_id varchar,
	PRIMARY KEY (user_name, proposal_id)
);

CREATE TABLE observation_access (
	observation_id varchar,
	user_name varchar,
	email varchar,
	granted_by varchar,
	grant_date timestamp,
	PRIMARY KEY (observation_id, user_name)
);

CREATE TABLE user_action (
	user_name varchar, action varchar, action_date timestamp,
	internet_site varchar, dns_name varchar, environment varchar, origin varchar
);

CREATE TABLE access_log (
	user_name varchar, log_date timestamp, request_id integer, origin varchar, action varchar, details text
);

CREATE TABLE query_log (
	user_name varchar, log_date timestamp, query text, origin varchar
);

CREATE SEQUENCE request_number_seq;

-- the guest account (password "guest", in its stored form)
INSERT INTO nxsa_user (user_name, password, name, register_date)
	VALUES ('guest', encode(sha256('guest'), 'hex'), 'Guest', now());

-- the source catalogues as the archive TAP service shows them (queried by TargetListFileUploadServlet)
CREATE SCHEMA xsa;
CREATE VIEW xsa.v_epic_source_cat AS SELECT epic_source_cat_id AS iauname, ra_obj AS ra, dec_obj AS dec FROM epic_source_cat;
CREATE VIEW xsa.v_om_source_cat AS SELECT om_source_cat_id AS iauname, ra_obj AS ra, dec_obj AS dec FROM om_source_cat;
CREATE VIEW xsa.v_slew_source_cat AS SELECT slew_source_cat_id AS srcname, coalesce(ra_b8, ra_b6, ra_b7) AS ra,
	coalesce(dec_b8, dec_b6, dec_b7) AS dec FROM slew_source_cat;
