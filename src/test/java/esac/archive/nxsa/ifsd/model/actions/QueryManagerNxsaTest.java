/*
 * Runs query beans through the project server and the query manager against a database rebuilt
 * before each test, and checks the rows that come back. The cases are a paged, ordered query whose
 * selection and filter span three entities, an OR of an id inclusion and a LIKE pattern, an empty
 * OR, and the prop. dates observation query, whose row maps are keyed by that factory's attribute
 * items.
 */
package esac.archive.nxsa.ifsd.model.actions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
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
import esac.archive.nxsa.sl.web.TestDatabase;
import esac.archive.nxsa.sl.web.service.NxsaServiceImpl;
import esac.archive.nxsa.sl.web.servlet.xat.propdates.aux.QueryBeanFactory;
import esac.archive.nxsa.sl.web.util.Utils;

/** The query manager's translation of query beans, as the program reaches it: the project's server and the prop. dates query. */
public class QueryManagerNxsaTest {

	/**
	 * Model singleton whose attribute constants serve both as query bean items and as the keys of
	 * each result row's attribute map.
	 */
	private static final NXSAModel MODEL = NXSAModel.getInstance();
	private NxsaServiceImpl server;

	@Before
	public void setUp() throws Exception {
		// The database is dropped, recreated and refilled here, so every test starts from the same
		// rows.
		TestDatabase.reset();
		// The server comes from the project classes factory; the cast throws if that factory is
		// set up with another server class.
		server = (NxsaServiceImpl) EnvironmentDefs.getProjectClassesFactory().getServer();
	}

	@Test
	public void pagedQueryJoinsEntitiesAndCountsAllRows() throws Exception {
		QueryBean query = new QueryBean();
		List<SelectionItem> selection = new ArrayList<SelectionItem>();
		selection.add(new AttributeItem(MODEL.EXPOSURE.EXPOSURE_ID));
		selection.add(new AttributeItem(MODEL.OBSERVATION.TARGET));
		query.setSelectionItems(selection);
		// The filter is on the instrument mode while the selection takes exposure and observation
		// columns, so the translated query has to join all three entities.
		query.setSearchFilter(new Comparison(Comparison.Type.EQ, new AttributeItem(MODEL.INSTRUMENT_MODE.INSTRUMENT),
				new LiteralItem("EPN", LiteralType.STRING)));
		query.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(MODEL.EXPOSURE.EXPOSURE_ID), Boolean.FALSE)));
		// The pagination bean's count, 2, covers every matching row, while the result itself holds
		// only the single row of this page.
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
		// Rows with OID 1 or 3 and rows whose target starts with Vela are both kept; the three
		// expected ids come out sorted by observation id.
		query.setSearchFilter(new Disjunction(Arrays.<Condition>asList(
				new Inclusion(new AttributeItem(MODEL.OBSERVATION.OBSERVATION_OID),
						Arrays.asList(new LiteralItem(1, LiteralType.INTEGER), new LiteralItem(3, LiteralType.INTEGER))),
				new Comparison(Comparison.Type.LIKE, new AttributeItem(MODEL.OBSERVATION.TARGET), new LiteralItem("Vela%", LiteralType.STRING)))));
		query.setOrderByList(Arrays.asList(new OrderBy(new AttributeItem(MODEL.OBSERVATION.OBSERVATION_ID), Boolean.TRUE)));
		IResultBean result = server.doExecuteQuery(query, null);
		List<Object> ids = new ArrayList<Object>();
		// This test reads the result through its iterator, while the others use
		// getResultBeanItems.
		while (result.hasNextItem()) {
			ids.add(result.nextItem().getAttributes().get(MODEL.OBSERVATION.OBSERVATION_ID));
		}
		assertEquals(Arrays.asList("0100000101", "0100000301", "0200000201"), ids);
		// An OR of no conditions must select nothing rather than everything.
		query.setSearchFilter(new Disjunction(Collections.<Condition>emptyList()));
		assertEquals(0, server.doExecuteQuery(query, null).size());
	}

	@Test
	public void propdatesQueryIsReadBackWithAttributeItemKeys() throws Exception {
		// The prop. dates factory's bean, built with a null argument, goes to the query manager
		// from Utils rather than through the server.
		IResultBean result = Utils.getQueryManager().doExecuteQuery(QueryBeanFactory.createObservationQueryBean(null), null);
		assertEquals(1, result.size());
		Map<?, ?> row = result.getResultBeanItems().get(0).getAttributes();
		// Row keys are the factory's attribute item constants, and the duration comes back as a
		// Long, not an Integer.
		assertEquals("0200000401", row.get(QueryBeanFactory.PROPOSAL_OBSERVATION_INFO__OTAC_ID_ATTR));
		assertEquals(Long.valueOf(1000), row.get(QueryBeanFactory.OBSERVATION__DURATION_ATTR));
		assertEquals("Calibration", row.get(QueryBeanFactory.PROPOSAL__TYPE_ATTR));
	}
}
