-- Rows of the tests (loaded after nxsa-schema.sql)
INSERT INTO proposal (proposal_oid, proposal_id, type, ao, category) VALUES
	(1, '010000', 'GO', 1, 'A'),
	(2, '020000', 'Calibration', 2, 'C');
INSERT INTO observation (observation_oid, observation_id, proposal_oid, revolution, target, ra_nom, dec_nom, start_utc, end_utc,
		duration, proprietary_end_date, odf_proc_date, pps_proc_date, pps_version) VALUES
	(1, '0100000101', 1, 100, 'Crab', 5.5755, 22.0145, '2000-02-01 10:00', '2000-02-01 20:00', 36000, '2001-02-01', '2000-02-02', '2000-03-01', '1.0'),
	(2, '0200000201', 2, 200, 'Vela X-1', 9.0333, -40.555, '2099-01-01 10:00', '2099-01-01 12:00', 7200, '2099-06-01', '2099-01-02', '2099-01-03', '2.0'),
	(3, '0100000301', 1, 300, 'Crab offset', 5.58, 22.05, '2001-05-01 10:00', '2001-05-01 11:00', 3600, '2002-05-01', '2001-05-02', '2001-05-03', '1.1');
INSERT INTO instrument_mode (instrument_mode_oid, instrument_mode_id, instrument, mode) VALUES
	(1, 'EPN_FF', 'EPN', 'FullFrame'), (2, 'EMOS1_FF', 'EMOS1', 'FullFrame'), (3, 'RGS1_SPEC', 'RGS1', 'Spectroscopy'), (4, 'OM_IMG', 'OM', 'Imaging');
INSERT INTO exposure (exposure_oid, exposure_id, observation_oid, instrument_mode_oid, is_scientific, filter) VALUES
	(1, '0100000101PNS001', 1, 1, TRUE, 'Thin1'),
	(2, '0100000101M1S002', 1, 2, TRUE, 'Medium'),
	(3, '0100000101R1S004', 1, 3, FALSE, '0'),
	(4, '0200000201PNS001', 2, 1, TRUE, 'Thick'),
	(5, '0100000301OMS005', 3, 4, TRUE, 'UVW1');
INSERT INTO nxsa_user (user_name, password, name, surname, email, is_xat_admin, register_date) VALUES
	('alice', encode(sha256('alicepw'), 'hex'), 'Alice', 'Astro', 'alice@example.org', FALSE, '2020-01-01'),
	('admin', encode(sha256('adminpw'), 'hex'), 'Ada', 'Admin', 'admin@example.org', TRUE, '2020-01-01');
-- an observation whose proprietary end date is not yet set, for the XAT calculation
INSERT INTO observation (observation_oid, observation_id, proposal_oid, revolution, target, ra_nom, dec_nom, duration,
		proprietary_end_date, odf_proc_date, pps_proc_date, pps_version) VALUES
	(4, '0200000401', 2, 400, 'Cal field', 1.0, 1.0, 1000, '2100-01-01', '2020-01-02', '2020-01-03', 'PPS_NOT_AVAILABLE');
INSERT INTO proposal_observation_info (proposal_observation_info_oid, proposal_observation_info_id, observation_id, otac_id) VALUES
	(1, '1', '0200000401', '0200000401');
-- background images of the EPIC exposures, for the EPIC background time series
INSERT INTO exposure_image (exposure_image_oid, exposure_image_id, exposure_oid, fits_location_bkg) VALUES
	(1, '0100000101PNS001', 1, 'P0100000101PNS001FBKTSR0000.FTZ'),
	(2, '0200000201PNS001', 4, 'P0200000201PNS001FBKTSR0000.FTZ');
-- catalogue sources that the target list upload resolves through the TAP service
INSERT INTO epic_source_cat (epic_source_cat_oid, epic_source_cat_id, observation_oid, ra_obj, dec_obj) VALUES
	(1, '4XMM J053431.9+220052', 1, 83.633, 22.0146);
INSERT INTO om_source_cat (om_source_cat_oid, om_source_cat_id, observation_oid, ra_obj, dec_obj) VALUES
	(1, 'XMMOM J053432.0+220051', 3, 83.6334, 22.0143);
INSERT INTO slew_source_cat (slew_source_cat_oid, slew_source_cat_id, ra_b8, dec_b8) VALUES
	(1, 'XMMSL2 J095409.7-700923', 148.5404, -70.1564);
-- metadata and SIAP: a mosaic child of 0100000301, EPIC images, sources of a public and a proprietary observation, a slew
INSERT INTO observation (observation_oid, observation_id, proposal_oid, revolution, target, ra_nom, dec_nom, start_utc, end_utc,
		duration, proprietary_end_date, odf_proc_date, pps_proc_date, pps_version) VALUES
	(5, '0100000331', 1, 300, 'Crab mosaic', 5.59, 22.1, '2001-05-01 11:00', '2001-05-01 12:00', 3600, '2002-05-01', '2001-05-02', '2001-05-03', '1.1');
INSERT INTO epic_observation_image (epic_observation_image_oid, epic_observation_image_id, observation_oid, fits_location) VALUES
	(1, '0100000101_IMG', 1, 'P0100000101EPX000OIMAGE8000.FTZ'), (2, '0100000301_IMG', 3, 'FITS_UNAVAILABLE'),
	(3, '0200000201_IMG', 2, 'P0200000201EPX000OIMAGE8000.FTZ');
INSERT INTO epic_source (epic_source_oid, epic_source_id, observation_oid, ra_obj, dec_obj) VALUES
	(1, 'S1', 1, 83.63, 22.01), (2, 'S2', 2, 135.5, -40.55);
INSERT INTO slew_observation (slew_observation_oid, slew_observation_id, revolution) VALUES (1, '9100100004', 1001);
INSERT INTO slew_exposure (slew_exposure_oid, slew_exposure_id, slew_observation_oid, ra, dec, start_utc, end_utc, naxis, naxis1, naxis2, fits_location) VALUES
	(1, '9100100004_1', 1, 5.5, 22.0, '2005-01-01 10:00', '2005-01-01 10:10', 2, 600, 600, 'P9100100004PNU001IMAGE.FTZ'),
	(2, '9100100004_2', 1, 12.0, -10.0, '2005-01-01 10:10', '2005-01-01 10:20', 2, 600, 600, 'FITS_UNAVAILABLE');
-- product delivery: carol owns the proposal of the proprietary 0200000201; a slew observation
INSERT INTO nxsa_user (user_name, password, name, surname, email, is_xat_admin, register_date) VALUES
	('carol', encode(sha256('carolpw'), 'hex'), 'Carol', 'Owner', 'carol@example.org', FALSE, '2020-01-01');
INSERT INTO user_proposal (user_name, proposal_id) VALUES ('carol', '020000');
INSERT INTO slew_observation (slew_observation_oid, slew_observation_id, revolution) VALUES (2, '9100000001', 100);
INSERT INTO slew_exposure (slew_exposure_oid, slew_exposure_id, slew_observation_oid, ra, dec, fits_location) VALUES
	(3, '9100000001_1', 2, 200.0, 50.0, 'P9100000001EPX000IMAGE_8000.FTZ'), (4, '9100000001_2', 2, 201.0, 50.0, 'P9100000001PNU002IMAGE_8000.FTZ');
-- its ODF ingestion (the calculation needs one)
INSERT INTO ingest_queue (ingest_queue_oid, ingest_queue_id, observation_id, type, date_ingest_requested, date_ingest_started,
		date_ingest_finished, status) VALUES
	(1, '1', '0200000401', 'O', '2020-01-01', '2020-01-01', '2020-01-02', 1);
-- RGS fluxed spectra: sources 3 and 10 of 0100000101, source 3 of the proprietary 0200000201
INSERT INTO rgs_source (rgs_source_oid, rgs_source_id, observation_oid, src_num, ra_obj, dec_obj) VALUES
	(1, '0100000101_3', 1, 3, 83.6331, 22.0145), (2, '0100000101_10', 1, 10, 83.7, 22.1), (3, '0200000201_3', 2, 3, 135.5286, -40.5547);
