package esac.archive.nxsa.ifsd.model.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.cl.aio.util.EnvironmentDefs;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Disjunction;
import esac.archive.absi.modules.common.querybean.Inclusion;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatGrantObservationAccessToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatGrantProposalToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatQueryObservationAccessByObsIdCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatQueryUserListByUserParamsCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatRevokeObservationAccessToUserCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatUpdateObservationPropEndDatesCommand;
import esac.archive.nxsa.sl.web.service.cmd.xat.XatUpdateUserDetailsCommand;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.aux.QueryBeanFactory;
import esac.archive.nxsa.sl.web.util.Utils;

/** The query manager as the program reaches it: the project's server (NxsaServiceImpl) and the commands. */
public class QueryManagerNxsaTest {

	private static final NXSAModel MODEL = NXSAModel.getInstance();
	private NxsaServiceImpl server;
	private final UserTO admin = new UserTO("admin", "adminpw");
	private final UserTO alice = new UserTO("alice", "alicepw");

	@Before
	public void setUp() throws Exception {
		TestDatabase.reset();
		server = (NxsaServiceImpl) EnvironmentDefs.getProjectClassesFactory().getServer();
	}

	@Test
	public void logInChecksUserAndPassword() throws Exception {
		assertEquals("alice@example.org", server.doLogin(new UserTO("alice", "alicepw")).getEmail());
		assertTrue(TestDatabase.value("SELECT last_login FROM nxsa_user WHERE user_name = 'alice'") != null);
		try {
			server.doLogin(new UserTO("alice", "wrong"));
			fail("wrong password logged in");
		} catch (UnknownUserException e) {
			// refused
		}
	}

	@Test
	public void registerRefusesATakenName() throws Exception {
		UserTO bob = new UserTO("bob", "bobpw");
		bob.setEmail("bob@example.org");
		assertTrue(server.doRegisterNewUser(bob));
		assertEquals("bob@example.org", server.doLogin(new UserTO("bob", "bobpw")).getEmail());
		try {
			server.doRegisterNewUser(new UserTO("bob", "other"));
			fail("registered twice");
		} catch (UserAlreadyExistsException e) {
			// refused
		}
	}

	@Test
	public void updatedDetailsAndPasswordAreStored() throws Exception {
		UserTO changed = new UserTO("alice", "alicepw");
		changed.setEmail("alice@new.example.org");
		changed.setTown("Madrid");
		server.doUpdateUserDetails(changed);
		IQueryManagerNxsa queryManager = Utils.getQueryManager();
		assertTrue(queryManager.doUpdateUserPassword("alice", UserTO.encrypt("newpw")));
		UserTO loggedIn = server.doLogin(new UserTO("alice", "newpw"));
		assertEquals("alice@new.example.org", loggedIn.getEmail());
		assertEquals("Madrid", loggedIn.getTown());
	}

	@Test
	public void accessComesFromAGrantOrAProposal() throws Exception {
		assertFalse(server.doCheckUserHasAccessToObservation("0200000201", alice));
		new XatGrantObservationAccessToUserCommand(admin, "0200000201", "alice", null).execute();
		assertTrue(server.doCheckUserHasAccessToObservation("0200000201", alice));
		assertTrue(new XatGrantProposalToUserCommand(admin, "010000", "alice", null).execute());
		assertTrue(server.doCheckUserHasAccessToObservation("0100000301", alice));
		assertFalse(server.doCheckUserHasAccessToObservation("0200000401", alice));
	}

	@Test
	public void xatActionsNeedAnAdmin() throws Exception {
		assertTrue(server.doCheckUserIsXatAdmin(admin));
		try {
			new XatGrantObservationAccessToUserCommand(alice, "0200000201", "alice", null).execute();
			fail("a user who is not an admin granted access");
		} catch (UserIsNotXatAdminException e) {
			assertEquals(0L, TestDatabase.value("SELECT count(*) FROM observation_access"));
		}
		new XatGrantObservationAccessToUserCommand(admin, "0200000201", "alice", "alice@example.org").execute();
		assertEquals(Arrays.asList("alice"), new XatQueryObservationAccessByObsIdCommand(admin, "0200000201").execute());
		new XatRevokeObservationAccessToUserCommand(admin, "0200000201", "alice").execute();
		assertTrue(new XatQueryObservationAccessByObsIdCommand(admin, "0200000201").execute().isEmpty());

		UserExtendedTO filter = new UserExtendedTO();
		filter.setSurname("astr");
		List<UserExtendedTO> found = new XatQueryUserListByUserParamsCommand(filter, false).execute();
		assertEquals("alice", found.get(0).getUserName());
		assertTrue(new XatQueryUserListByUserParamsCommand(filter, true).execute().isEmpty());

		Date newDate = new Date(1893456000000L);
		new XatUpdateObservationPropEndDatesCommand(admin, Arrays.asList(new ObservationTO("0100000101", newDate))).execute();
		assertEquals(newDate.getTime(), ((Date) TestDatabase.value(
				"SELECT proprietary_end_date FROM observation WHERE observation_id = '0100000101'")).getTime());

		UserTO details = new UserTO();
		details.setUserName("alice");
		details.setCountry("Spain");
		new XatUpdateUserDetailsCommand(admin, details).execute();
		assertEquals("Spain", TestDatabase.value("SELECT country FROM nxsa_user WHERE user_name = 'alice'"));
		assertFalse(new XatGrantProposalToUserCommand(admin, "999999", "alice", null).execute());
	}

	@Test
	public void pagedQueryJoinsEntitiesAndCountsAllRows() throws Exception {
		QueryBean query = new QueryBean();
		List<SelectionItem> selection = new ArrayList<SelectionItem>();
		selection.add(new AttributeItem(MODEL.EXPOSURE.EXPOSURE_ID));
		selection.add(new AttributeItem(MODEL.OBSERVATION.TARGET));
		query.setSelectionItems(selection);
		query.setSearchFilter(new Comparison(Comparison.Type.EQ, new AttributeItem(MODEL.INSTRUMENT_MODE.INSTRUMENT),
				new LiteralItem("EPN", LiteralType.STRING)));
		query.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(MODEL.EXPOSURE.EXPOSURE_ID), Boolean.FALSE)));
		query.setPaginationQB(new PaginationQB(2, 1));
		IResultBean result = server.doExecuteQuery(query, null);
		assertEquals(2, ((PaginationRB) result.getPaginationRB()).getCountItems().intValue());
		assertEquals(1, result.size());
		Map<?, ?> row = result.getResultBeanItems().get(0).getAttributes();
		assertEquals("0100000101PNS001", row.get(MODEL.EXPOSURE.EXPOSURE_ID));
		assertEquals("Crab", row.get(MODEL.OBSERVATION.TARGET));
	}

	@Test
	public void inclusionAndDisjunctionSelectTheirRows() throws Exception {
		QueryBean query = new QueryBean();
		query.setSelectionItems(new ArrayList<SelectionItem>(Arrays.asList(new AttributeItem(MODEL.OBSERVATION.OBSERVATION_ID))));
		query.setSearchFilter(new Disjunction(Arrays.<Condition>asList(
				new Inclusion(new AttributeItem(MODEL.OBSERVATION.OBSERVATION_OID),
						Arrays.asList(new LiteralItem(1, LiteralType.INTEGER), new LiteralItem(3, LiteralType.INTEGER))),
				new Comparison(Comparison.Type.LIKE, new AttributeItem(MODEL.OBSERVATION.TARGET), new LiteralItem("Vela%", LiteralType.STRING)))));
		query.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(MODEL.OBSERVATION.OBSERVATION_ID), Boolean.TRUE)));
		IResultBean result = server.doExecuteQuery(query, null);
		List<Object> ids = new ArrayList<Object>();
		while (result.hasNextItem()) {
			ids.add(result.nextItem().getAttributes().get(MODEL.OBSERVATION.OBSERVATION_ID));
		}
		assertEquals(Arrays.asList("0100000101", "0100000301", "0200000201"), ids);
		query.setSearchFilter(new Disjunction(Collections.<Condition>emptyList()));
		assertEquals(0, server.doExecuteQuery(query, null).size());
	}

	@Test
	public void propdatesQueryIsReadBackWithAttributeItemKeys() throws Exception {
		IResultBean result = Utils.getQueryManager().doExecuteQuery(QueryBeanFactory.createObservationQueryBean(null), null);
		assertEquals(1, result.size());
		Map<?, ?> row = result.getResultBeanItems().get(0).getAttributes();
		assertEquals("0200000401", row.get(QueryBeanFactory.PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR));
		assertEquals(Long.valueOf(1000), row.get(QueryBeanFactory.OBSERVATION__DURATION_ATTR));
		assertEquals("Calibration", row.get(QueryBeanFactory.PROPOSAL__TYPE_ATTR));
	}
}
