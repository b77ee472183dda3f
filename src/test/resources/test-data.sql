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
-- its ODF ingestion (the calculation needs one), and a user who holds proposal 020000 (accounts tests)
INSERT INTO ingest_queue (ingest_queue_oid, ingest_queue_id, observation_id, type, date_ingest_requested, date_ingest_started,
		date_ingest_finished, status) VALUES
	(1, '1', '0200000401', 'O', '2020-01-01', '2020-01-01', '2020-01-02', 1);
INSERT INTO nxsa_user (user_name, password, name, surname, email, register_date) VALUES
	('carol', encode(sha256('carolpw'), 'hex'), 'Carol', 'Cosmo', 'carol@example.org', '2020-01-01');
INSERT INTO user_proposal (user_name, proposal_id) VALUES ('carol', '020000');
