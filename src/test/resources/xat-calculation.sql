-- A GO observation of OTAC 0100000501 (status file line "  05010000 ... / success"), ingested ODF and PPS:
-- the proprietary end date calculation applies rule 3 to it. A second observation of that OTAC and the only
-- one of OTAC 0100000701 (line "  07010000 ... / success") have no finished PPS ingestion.
-- Loaded after test-data.sql by the XAT tests.
INSERT INTO observation (observation_oid, observation_id, proposal_oid, revolution, target, ra_nom, dec_nom, duration,
		proprietary_end_date, odf_proc_date, pps_proc_date, pps_version) VALUES
	(50, '0100000501', 1, 500, 'GO field', 2.0, 2.0, 2000, '2100-01-01', '2020-03-01', '2020-03-05', '1.0'),
	(51, '0100000601', 1, 501, 'GO field 2', 2.0, 2.0, 1000, '2100-01-01', '2020-03-01', '2020-03-05', '1.0'),
	(52, '0100000701', 1, 502, 'GO field 3', 2.0, 2.0, 1000, '2100-01-01', '2020-03-01', '2020-03-05', '1.0');
INSERT INTO proposal_observation_info (proposal_observation_info_oid, proposal_observation_info_id, observation_id, otac_id) VALUES
	(2, '2', '0100000501', '0100000501'),
	(3, '3', '0100000601', '0100000501'),
	(4, '4', '0100000701', '0100000701');
INSERT INTO ingest_queue (ingest_queue_oid, ingest_queue_id, observation_id, type, date_ingest_requested, date_ingest_started,
		date_ingest_finished, status) VALUES
	(2, '2', '0100000501', 'O', '2020-03-01', '2020-03-01', '2020-03-02', 1),
	(3, '3', '0100000501', 'P', '2020-03-05', '2020-03-05', '2020-03-06', 1),
	(4, '4', '0100000601', 'O', '2020-03-01', '2020-03-01', '2020-03-02', 1),
	(5, '5', '0100000701', 'O', '2020-03-01', '2020-03-01', '2020-03-02', 1);
