-- A GO observation of OTAC 0100000501 (status file line "  05010000 ... / success"), ingested ODF and PPS:
-- the proprietary end date calculation applies rule 3 to it. Loaded after test-data.sql by the XAT tests.
INSERT INTO observation (observation_oid, observation_id, proposal_oid, revolution, target, ra_nom, dec_nom, duration,
		proprietary_end_date, odf_proc_date, pps_proc_date, pps_version) VALUES
	(50, '0100000501', 1, 500, 'GO field', 2.0, 2.0, 2000, '2100-01-01', '2020-03-01', '2020-03-05', '1.0');
INSERT INTO proposal_observation_info (proposal_observation_info_oid, proposal_observation_info_id, observation_id, otac_id) VALUES
	(2, '2', '0100000501', '0100000501');
INSERT INTO ingest_queue (ingest_queue_oid, ingest_queue_id, observation_id, type, date_ingest_requested, date_ingest_started,
		date_ingest_finished, status) VALUES
	(2, '2', '0100000501', 'O', '2020-03-01', '2020-03-01', '2020-03-02', 1),
	(3, '3', '0100000501', 'P', '2020-03-05', '2020-03-05', '2020-03-06', 1);
