/*
 * Answers query beans with SQL on PostgreSQL and keeps the users, grants and logs in the same
 * database. For a query bean, buildSelect writes the SELECT list and the FROM/WHERE part. Along
 * the way, scalar, condition and function render the items, and join adds the link conditions for
 * every table used. doExecuteQuery then counts if paginated, appends ORDER BY and LIMIT/OFFSET,
 * runs the statement and maps each row onto its selection items. The user, XAT and log methods
 * each run plain statements through query or update, and each call opens and closes its own
 * connection. Every method that takes an administrator first passes through checkXatAdmin.
 */
package esac.archive.nxsa.ifsd.model.actions;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.model.exceptions.AuthorizationException;
import esac.archive.absi.interfaces.common.model.exceptions.RemoteServiceException;
import esac.archive.absi.interfaces.common.model.exceptions.UnknownUserException;
import esac.archive.absi.interfaces.common.resultbean.IResultBean;
import esac.archive.absi.interfaces.common.resultbean.IResultBeanItem;
import esac.archive.absi.interfaces.common.transferobjects.controls.AccessLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.QueryLogTO;
import esac.archive.absi.interfaces.common.transferobjects.controls.UserTO;
import esac.archive.absi.modules.common.querybean.AttributeItem;
import esac.archive.absi.modules.common.querybean.Comparison;
import esac.archive.absi.modules.common.querybean.Condition;
import esac.archive.absi.modules.common.querybean.Conjunction;
import esac.archive.absi.modules.common.querybean.Disjunction;
import esac.archive.absi.modules.common.querybean.FunctionItem;
import esac.archive.absi.modules.common.querybean.Inclusion;
import esac.archive.absi.modules.common.querybean.LiteralItem;
import esac.archive.absi.modules.common.querybean.Negation;
import esac.archive.absi.modules.common.querybean.OrderBy;
import esac.archive.absi.modules.common.querybean.PaginationQB;
import esac.archive.absi.modules.common.querybean.QueryBean;
import esac.archive.absi.modules.common.querybean.ScalarItem;
import esac.archive.absi.modules.common.querybean.SelectionItem;
import esac.archive.absi.modules.common.resultbean.PaginationRB;
import esac.archive.absi.modules.common.resultbean.ResultBean;
import esac.archive.absi.modules.common.resultbean.ResultBeanItem;
import esac.archive.nxsa.common.entitymodel.NXSAModel;
import esac.archive.nxsa.common.model.exceptions.UserAlreadyExistsException;
import esac.archive.nxsa.common.model.exceptions.UserIsNotXatAdminException;
import esac.archive.nxsa.common.model.transferobjects.ObservationTO;
import esac.archive.nxsa.common.model.transferobjects.ProposalTO;
import esac.archive.nxsa.common.model.transferobjects.UserExtendedTO;
import esac.archive.nxsa.sl.web.util.ConfigProperties;

/**
 * The query manager on PostgreSQL: query beans become SQL over the tables of NXSAModel (one table
 * per entity, one column per attribute, joined along the model's declared links), and the user
 * accounts, grants and logs live in the same database (nxsa-schema.sql). Values are always bound
 * as parameters. Connection settings: jdbc.url, jdbc.user, jdbc.password in nxsa.properties.
 */
public class QueryManagerNxsa implements IQueryManagerNxsa {

	private static final Logger logger = Logger.getLogger(QueryManagerNxsa.class);

	/**
	 * Column order must match profile(), which binds the values, and queryUsers, which reads them
	 * back as row[2] to row[13]; reordering one without the others shifts every field.
	 */
	private static final String USER_PROFILE_COLUMNS = "name, surname, email, institute, address1, address2, town, state, zip_code, country, phone_number, fax";

	/**
	 * Singleton source of entity names, declared links, position attributes and field-of-view
	 * radii used while building SQL.
	 */
	private final NXSAModel model = NXSAModel.getInstance();

	/**
	 * Each call opens a new connection, and every caller closes it with try-with-resources; being
	 * protected, a subclass can supply connections another way.
	 */
	protected Connection getConnection() throws SQLException {
		return DriverManager.getConnection(ConfigProperties.getProperty("jdbc.url"),
				ConfigProperties.getProperty("jdbc.user"), ConfigProperties.getProperty("jdbc.password"));
	}

	// ------------------------------------------------------------------ query beans

	/** SQL text and its parameters, built together. */
	private static class Sql {
		/**
		 * Text and params stay aligned: the n-th '?' in text binds params.get(n - 1). Merging two
		 * Sql objects therefore needs their texts and their params appended in the same order.
		 */
		final StringBuilder text = new StringBuilder();
		final List<Object> params = new ArrayList<Object>();

		Sql add(String s) {
			text.append(s);
			return this;
		}

		/**
		 * The only way a value enters the statement: one placeholder and one value, always
		 * together.
		 */
		Sql param(Object value) {
			text.append('?');
			params.add(value);
			return this;
		}
	}

	/**
	 * Builds outside the try, so an IllegalArgumentException from an unknown entity, item or
	 * function escapes unwrapped, while SQL failures become RemoteServiceException.
	 */
	public IResultBean doExecuteQuery(QueryBean queryBean, UserTO userTO) throws RemoteServiceException, AuthorizationException {
		Sql select = new Sql();
		Sql from = new Sql();
		buildSelect(queryBean, select, from);
		PaginationQB pagination = queryBean.getPaginationQB();
		try (Connection connection = getConnection()) {
			Integer count = null;
			// SELECT text precedes FROM text, so select params (from function items) must precede
			// from params (from the filter).
			Sql query = new Sql().add(select.text.toString()).add(from.text.toString());
			query.params.addAll(select.params);
			query.params.addAll(from.params);
			if (pagination != null) {
				// Counted before ORDER BY and LIMIT are added, so the count is every matching row,
				// not one page.
				Sql countQuery = new Sql().add("SELECT COUNT(*) FROM (").add(query.text.toString()).add(") AS matching");
				countQuery.params.addAll(query.params);
				List<Object[]> countRows = run(connection, countQuery);
				// COUNT(*) always yields exactly one row.
				count = ((Number) countRows.get(0)[0]).intValue();
			}
			appendOrderBy(queryBean, query);
			if (pagination != null) {
				// Pages are 1-based. For example, page 3 of size 50 gives LIMIT 50 OFFSET 100, and
				// page 1 gives OFFSET 0.
				query.add(" LIMIT ").param(pagination.getPageSize()).add(" OFFSET ")
						.param((pagination.getPage() - 1) * pagination.getPageSize());
			}
			logger.info("[doExecuteQuery] " + query.text + " " + query.params);
			List<Object[]> rows = run(connection, query);
			List<IResultBeanItem> items = new ArrayList<IResultBeanItem>();
			List<SelectionItem> selection = queryBean.getSelectionItems();
			// Each row's columns come in selection order, so row[i] belongs to selection.get(i).
			// Function and literal items are keyed by the item itself.
			for (Object[] row : rows) {
				ResultBeanItem item = new ResultBeanItem();
				@SuppressWarnings("unchecked")
				Map<Object, Object> attributes = item.getAttributes();
				for (int i = 0; i < selection.size(); i++) {
					SelectionItem selectionItem = selection.get(i);
					Object key = selectionItem;
					if (selectionItem instanceof AttributeItem) {
						// the row's own copy: the views change the literal type of the keys they format
						Attribute attribute = ((AttributeItem) selectionItem).getAttribute();
						key = new Attribute(entityOf(attribute), attribute.getAttributeName(), attribute.getLiteralType(), attribute.getUnits());
					}
					attributes.put(key, row[i]);
				}
				items.add(item);
			}
			// Unpaginated results form one page holding every row; for example, 7 rows give
			// PaginationRB(7, 1, 7).
			PaginationRB paginationRB = pagination == null ? new PaginationRB(items.size(), 1, items.size())
					: new PaginationRB(count, pagination.getPage(), pagination.getPageSize());
			return new ResultBean(items, paginationRB);
		} catch (SQLException e) {
			logger.error("[doExecuteQuery] " + queryBean, e);
			throw new RemoteServiceException(e);
		}
	}

	/** SELECT [DISTINCT] items, then FROM tables WHERE links AND filter. */
	private void buildSelect(QueryBean queryBean, Sql select, Sql from) {
		// Insertion order is kept, so FROM lists tables in the order the selection, filter and
		// order-by first name them. join starts from the first of these.
		Set<IEntity> entities = new LinkedHashSet<IEntity>();
		boolean grouped = isGroupedDistinct(queryBean);
		// In grouped mode, GROUP BY over every selected column already yields distinct rows, so
		// DISTINCT is dropped.
		select.add(queryBean.isDistinct() && !grouped ? "SELECT DISTINCT " : "SELECT ");
		List<SelectionItem> selection = queryBean.getSelectionItems();
		for (int i = 0; i < selection.size(); i++) {
			select.add(i > 0 ? ", " : "");
			scalar((ScalarItem) selection.get(i), select, entities);
		}
		// The filter is built apart because join, which needs the filter's entities, must run
		// before the FROM list is written. Link conditions carry no params, so only the filter's
		// params join from.
		Sql where = new Sql();
		if (queryBean.getSearchFilter() != null) {
			condition(queryBean.getSearchFilter(), where, entities);
		}
		// Order-by attributes need their tables in FROM even when they are not selected.
		if (queryBean.getOrderByList() != null) {
			for (OrderBy orderBy : queryBean.getOrderByList()) {
				entities.add(entityOf(orderBy.getAttributeItem().getAttribute()));
			}
		}
		// May add intermediate entities to the set, so it runs before the FROM list is written.
		List<String> links = join(entities);
		from.add(" FROM ");
		int n = 0;
		for (IEntity entity : entities) {
			from.add(n++ > 0 ? ", " : "").add(entity.getEntityName());
		}
		if (!links.isEmpty() || where.text.length() > 0) {
			from.add(" WHERE ");
			for (int i = 0; i < links.size(); i++) {
				from.add(i > 0 ? " AND " : "").add(links.get(i));
			}
			if (where.text.length() > 0) {
				// The filter is parenthesized so a top-level OR cannot escape the ANDed link
				// conditions.
				from.add(links.isEmpty() ? "" : " AND ").add("(").add(where.text.toString()).add(")");
				from.params.addAll(where.params);
			}
		}
		// Groups by position, e.g. three selected items give " GROUP BY 1, 2, 3"; appendOrderBy
		// appends ORDER BY after this.
		for (int i = 1; grouped && i <= selection.size(); i++) {
			from.add(i > 1 ? ", " : " GROUP BY ").add(String.valueOf(i));
		}
	}

	/** DISTINCT ordered by an unselected attribute, which PostgreSQL refuses: grouped by the selection instead. */
	private static boolean isGroupedDistinct(QueryBean queryBean) {
		// True only when distinct, an order list exists and some order item is not among the
		// selection items. For example, distinct OBSERVATION_ID ordered by REVOLUTION is grouped,
		// while an empty order list is not.
		return queryBean.isDistinct() && queryBean.getOrderByList() != null && !queryBean.getSelectionItems()
				.containsAll(queryBean.getOrderByList().stream().map(OrderBy::getAttributeItem).collect(Collectors.toList()));
	}

	private void appendOrderBy(QueryBean queryBean, Sql query) {
		List<OrderBy> orderByList = queryBean.getOrderByList();
		if (orderByList != null && !orderByList.isEmpty()) {
			query.add(" ORDER BY ");
			for (int i = 0; i < orderByList.size(); i++) {
				OrderBy orderBy = orderByList.get(i);
				// A null ascending flag sorts ascending; only an explicit FALSE sorts descending.
				boolean descending = Boolean.FALSE.equals(orderBy.getAscending());
				String name = orderBy.getAttributeItem().getAttribute().getCompleteName();
				// An unselected order column is outside GROUP BY, so it is aggregated: min when
				// ascending, max when descending, per group.
				boolean aggregate = isGroupedDistinct(queryBean) && !queryBean.getSelectionItems().contains(orderBy.getAttributeItem());
				query.add(i > 0 ? ", " : "").add(aggregate ? (descending ? "max(" : "min(") + name + ")" : name)
						.add(descending ? " DESC" : " ASC");
			}
		} else if (queryBean.getPaginationQB() != null) {
			// pages of one query must not overlap
			query.add(" ORDER BY 1");
		}
	}

	/**
	 * Unknown entity names throw IllegalArgumentException rather than producing SQL for a missing
	 * table.
	 */
	private IEntity entityOf(Attribute attribute) {
		IEntity entity = model.getEntity(attribute.getEntityName());
		if (entity == null) {
			throw new IllegalArgumentException("Unknown entity of attribute " + attribute);
		}
		return entity;
	}

	/**
	 * Adds to the entities those needed to tie them together along the declared links (shortest
	 * paths) and returns the link conditions. An entity that no link reaches stays as it is: the
	 * query's own conditions tie it.
	 */
	private List<String> join(Set<IEntity> entities) {
		// With fewer than two tables no link is needed.
		List<String> conditions = new ArrayList<String>();
		if (entities.size() < 2) {
			return conditions;
		}
		// Iterates a copy, because the loop adds intermediate entities to the original set.
		List<IEntity> pending = new ArrayList<IEntity>(entities);
		Set<String> connected = new LinkedHashSet<String>();
		connected.add(pending.remove(0).getEntityName());
		for (IEntity target : pending) {
			if (connected.contains(target.getEntityName())) {
				continue;
			}
			// breadth-first search from the target to any connected entity
			Map<String, Attribute[]> via = new java.util.HashMap<String, Attribute[]>();
			LinkedList<String> queue = new LinkedList<String>();
			queue.add(target.getEntityName());
			// A null entry marks the start, which ends the walk back below.
			via.put(target.getEntityName(), null);
			String reached = null;
			while (!queue.isEmpty() && reached == null) {
				String current = queue.removeFirst();
				for (Attribute[] link : model.getLinks()) {
					for (int side = 0; side < 2; side++) {
						// A link may be followed from either side; the via check keeps each entity
						// from being visited twice.
						if (link[side].getEntityName().equals(current) && !via.containsKey(link[1 - side].getEntityName())) {
							String next = link[1 - side].getEntityName();
							via.put(next, link);
							if (connected.contains(next)) {
								reached = next;
								break;
							}
							queue.add(next);
						}
					}
					if (reached != null) {
						break;
					}
				}
			}
			// Nothing links it: it counts as connected so later entities may reach it, and the
			// query's own conditions must tie it.
			if (reached == null) {
				connected.add(target.getEntityName());
				continue;
			}
			// Walks from the reached entity back to the target, one equality per hop. For example,
			// with links A-B and B-C, target A and connected C, it emits B=C then A=B and adds B
			// to the tables.
			for (String step = reached; via.get(step) != null;) {
				Attribute[] link = via.get(step);
				conditions.add(link[0].getCompleteName() + " = " + link[1].getCompleteName());
				String previous = link[0].getEntityName().equals(step) ? link[1].getEntityName() : link[0].getEntityName();
				connected.add(step);
				entities.add(model.getEntity(step));
				step = previous;
			}
			connected.add(target.getEntityName());
		}
		return conditions;
	}

	/**
	 * Attributes register their table, literals become bound parameters, functions delegate; any
	 * other item throws.
	 */
	private void scalar(ScalarItem item, Sql sql, Set<IEntity> entities) {
		if (item instanceof AttributeItem) {
			Attribute attribute = ((AttributeItem) item).getAttribute();
			entities.add(entityOf(attribute));
			sql.add(attribute.getCompleteName());
		} else if (item instanceof LiteralItem) {
			sql.param(((LiteralItem) item).getValue());
		} else if (item instanceof FunctionItem) {
			function((FunctionItem) item, sql, entities);
		} else {
			throw new IllegalArgumentException("Unsupported item " + item);
		}
	}

	/**
	 * Renders the condition tree recursively, each compound in parentheses so precedence follows
	 * the tree.
	 */
	private void condition(Condition condition, Sql sql, Set<IEntity> entities) {
		if (condition instanceof Comparison) {
			Comparison comparison = (Comparison) condition;
			scalar(comparison.getLeft(), sql, entities);
			sql.add(" ").add(operator(comparison.getType())).add(" ");
			scalar(comparison.getRight(), sql, entities);
		} else if (condition instanceof Conjunction || condition instanceof Disjunction) {
			boolean and = condition instanceof Conjunction;
			List<Condition> conditions = and ? ((Conjunction) condition).getConditions() : ((Disjunction) condition).getConditions();
			if (conditions.isEmpty()) {
				// Empty AND is TRUE and empty OR is FALSE, the neutral values, which keep
				// enclosing conditions correct.
				sql.add(and ? "TRUE" : "FALSE");
				return;
			}
			sql.add("(");
			for (int i = 0; i < conditions.size(); i++) {
				sql.add(i > 0 ? (and ? " AND " : " OR ") : "");
				condition(conditions.get(i), sql, entities);
			}
			sql.add(")");
		} else if (condition instanceof Negation) {
			sql.add("NOT (");
			condition(((Negation) condition).getCondition(), sql, entities);
			sql.add(")");
		} else if (condition instanceof Inclusion) {
			Inclusion inclusion = (Inclusion) condition;
			// An empty value list matches nothing, so FALSE replaces an IN with no values.
			if (inclusion.getValues().isEmpty()) {
				sql.add("FALSE");
				return;
			}
			scalar(inclusion.getAttributeItem(), sql, entities);
			sql.add(" IN (");
			for (int i = 0; i < inclusion.getValues().size(); i++) {
				sql.add(i > 0 ? ", " : "").param(inclusion.getValues().get(i).getValue());
			}
			sql.add(")");
		} else {
			throw new IllegalArgumentException("Unsupported condition " + condition);
		}
	}

	private static String operator(Comparison.Type type) {
		switch (type) {
		case EQ: return "=";
		case NE: return "<>";
		case LT: return "<";
		case LE: return "<=";
		case GT: return ">";
		case GE: return ">=";
		// The LIKE pattern is bound exactly as given; its wildcards come from the caller.
		case LIKE: return "LIKE";
		default: throw new IllegalArgumentException("Unsupported comparison " + type);
		}
	}

	/**
	 * The model's geometric functions, on the entity's position (RA in hours or degrees as its
	 * attribute holds it, Dec in degrees): ..._DISTANCE_EQUATORIAL(['ICRS',] ra, dec) is the great
	 * circle distance in radians, IS_IN_..._FOV(['ICRS',] ra, dec) is 1 within the field of view
	 * radius, and CONTAINS / INTERSECTS(['ICRS',] ra, dec, width, height) are 1 when the position
	 * (or its field of view) lies in the box; all positions and sizes of arguments are in degrees.
	 */
	private void function(FunctionItem item, Sql sql, Set<IEntity> entities) {
		// Literal strings such as a frame name are skipped, leaving positional numbers: args[0]
		// RA, args[1] Dec, args[2] width, args[3] height. Non-literal arguments become null and
		// numbers become Double.
		EntityFunction function = item.getFunction();
		IEntity entity = model.getEntity(function.getEntity().getEntityName());
		Attribute[] position = model.getPosition(entity);
		if (position == null) {
			throw new IllegalArgumentException("Entity " + entity.getEntityName() + " has no position for " + function.getFunctionName());
		}
		entities.add(entity);
		List<Object> args = new ArrayList<Object>();
		for (ScalarItem argument : item.getArguments()) {
			Object value = argument instanceof LiteralItem ? ((LiteralItem) argument).getValue() : null;
			if (!(value instanceof String)) {
				args.add(value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : value);
			}
		}
		// An RA held in hours is turned into degrees: 2 h gives 30°.
		String raDeg = position[0].getCompleteName() + ("hours".equals(position[0].getUnits()) ? " * 15" : "");
		String ra = "radians(" + raDeg + ")";
		String dec = "radians(" + position[1].getCompleteName() + ")";
		String name = function.getFunctionName().toUpperCase();
		if (name.endsWith("_DISTANCE_EQUATORIAL") || name.startsWith("IS_IN_")) {
			boolean inFov = name.startsWith("IS_IN_");
			sql.add(inFov ? "(CASE WHEN " : "");
			// Haversine great-circle distance; Dec is bound twice and RA once. For example, two
			// points on Dec 0 one degree apart in RA give 2·asin(sin 0.5°), about 0.01745 rad.
			sql.add("2 * asin(sqrt(power(sin((" + dec + " - radians(").param(args.get(1)).add(")) / 2), 2) + cos(" + dec
					+ ") * cos(radians(").param(args.get(1)).add(")) * power(sin((" + ra + " - radians(").param(args.get(0))
					.add(")) / 2), 2)))");
			if (inFov) {
				Double fov = model.getFovRadius(entity);
				// A missing radius counts as 0, so only an exact position lies within the field of
				// view.
				sql.add(" <= radians(").param(fov == null ? 0d : fov).add(") THEN 1 ELSE 0 END)");
			}
		} else if (name.equals("CONTAINS") || name.equals("INTERSECTS")) {
			// INTERSECTS widens the box by the entity's field-of-view radius; CONTAINS uses no
			// margin.
			Double fov = name.equals("INTERSECTS") ? model.getFovRadius(entity) : null;
			double margin = fov == null ? 0d : fov;
			// Dec must lie within half the height. The RA difference is wrapped into [-180, 180)
			// before scaling by cos(centre Dec). For example, RA 359 against a centre at 1 gives
			// mod(898, 360) - 180 = -2, so 2°, not 358°. The cast is needed because PostgreSQL's
			// mod takes no double precision.
			sql.add("(CASE WHEN abs(" + position[1].getCompleteName() + " - ").param(args.get(1)).add(") <= ").param(args.get(3))
					.add(" / 2 + ").param(margin).add(" AND abs(mod(cast(" + raDeg + " - ").param(args.get(0))
					.add(" + 540 AS numeric), 360) - 180) * cos(radians(").param(args.get(1)).add(")) <= ").param(args.get(2))
					.add(" / 2 + ").param(margin).add(" THEN 1 ELSE 0 END)");
		} else {
			throw new IllegalArgumentException("Unsupported function " + function.getFunctionName());
		}
	}

	// ------------------------------------------------------------------ JDBC helpers

	private List<Object[]> run(Connection connection, Sql sql) throws SQLException {
		// Reads every row into memory. Timestamps become java.util.Date, dropping sub-millisecond
		// precision, so callers can cast columns to Date.
		try (PreparedStatement statement = connection.prepareStatement(sql.text.toString())) {
			bind(statement, sql.params);
			List<Object[]> rows = new ArrayList<Object[]>();
			try (ResultSet resultSet = statement.executeQuery()) {
				int columns = resultSet.getMetaData().getColumnCount();
				while (resultSet.next()) {
					Object[] row = new Object[columns];
					for (int i = 0; i < columns; i++) {
						Object value = resultSet.getObject(i + 1);
						row[i] = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
					}
					rows.add(row);
				}
			}
			return rows;
		}
	}

	/** Binds the values in order, dates as timestamps. */
	private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			// Plain java.util.Date values are handed to the driver as Timestamp; every other
			// value, null included, goes through setObject unchanged.
			statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp) ? new Timestamp(((Date) param).getTime()) : param);
		}
	}

	/**
	 * One connection per call, closed on return; SQL errors are logged with the statement text and
	 * wrapped.
	 */
	private List<Object[]> query(String text, Object... params) throws RemoteServiceException {
		Sql sql = new Sql().add(text);
		sql.params.addAll(Arrays.asList(params));
		try (Connection connection = getConnection()) {
			return run(connection, sql);
		} catch (SQLException e) {
			logger.error("[query] " + text, e);
			throw new RemoteServiceException(e);
		}
	}

	/**
	 * Returns the affected row count, which callers test with > 0 or == 0.
	 */
	private int update(String text, Object... params) throws RemoteServiceException {
		try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(text)) {
			bind(statement, Arrays.asList(params));
			return statement.executeUpdate();
		} catch (SQLException e) {
			logger.error("[update] " + text, e);
			throw new RemoteServiceException(e);
		}
	}

	/**
	 * Next value of request_number_seq; DataDistributionNxsa uses it as the request id when a
	 * retrieval bean brings none.
	 */
	public Long doGetRequestNumber() throws RemoteServiceException {
		return ((Number) query("SELECT nextval('request_number_seq')").get(0)[0]).longValue();
	}

	// ------------------------------------------------------------------ users

	private static Object[] profile(UserTO user) {
		// Same order as USER_PROFILE_COLUMNS, so positions bind to the right columns.
		return new Object[] { user.getName(), user.getSurname(), user.getEmail(), user.getInstitute(), user.getAddress1(),
				user.getAddress2(), user.getTown(), user.getState(), user.getZipCode(), user.getCountry(),
				user.getPhoneNumber(), user.getFax() };
	}

	/**
	 * For example, concat({a, b}, c) gives {a, b, c}; used to append trailing parameters to the
	 * profile values.
	 */
	private static Object[] concat(Object[] first, Object... rest) {
		Object[] all = new Object[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}

	/**
	 * A null user or no row matching both name and password throws. Otherwise last_login is
	 * stamped first and the full record is re-read, so the result carries the new login time,
	 * proposals and grants.
	 */
	public UserTO doLogin(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException {
		if (userTO == null || query("SELECT 1 FROM nxsa_user WHERE user_name = ? AND password = ?",
				userTO.getUserName(), userTO.getPassword()).isEmpty()) {
			throw new UnknownUserException("Unknown user or wrong password");
		}
		update("UPDATE nxsa_user SET last_login = ? WHERE user_name = ?", new Date(), userTO.getUserName());
		return doQueryUserByUsername(userTO.getUserName());
	}

	public Boolean doLogout(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException {
		// An unknown username returns false instead of throwing.
		return update("UPDATE nxsa_user SET last_logout = ? WHERE user_name = ?", new Date(), userTO.getUserName()) > 0;
	}

	public Boolean doLogUserAction(UserTO userTO, String action) throws UnknownUserException, RemoteServiceException, RemoteException {
		// Always TRUE; a failed insert surfaces as RemoteServiceException.
		update("INSERT INTO user_action (user_name, action, action_date, internet_site, dns_name, environment, origin) VALUES (?, ?, ?, ?, ?, ?, ?)",
				userTO.getUserName(), action, new Date(), userTO.getInternetSite(), userTO.getDnsName(),
				userTO.getEnvironment(), userTO.getOrigin());
		return Boolean.TRUE;
	}

	public Boolean checkUserHasAccessToObservation(String observationId, UserTO userTO)
			throws UnknownUserException, RemoteServiceException, RemoteException {
		// True through either path: an explicit grant in observation_access, or ownership of the
		// observation's proposal via user_proposal. Observation id and username are each bound
		// twice.
		return !query("SELECT 1 FROM observation_access WHERE observation_id = ? AND user_name = ?"
				+ " UNION SELECT 1 FROM observation o, proposal p, user_proposal up WHERE o.proposal_oid = p.proposal_oid"
				+ " AND p.proposal_id = up.proposal_id AND o.observation_id = ? AND up.user_name = ?",
				observationId, userTO.getUserName(), observationId, userTO.getUserName()).isEmpty();
	}

	public Boolean checkUserIsXatAdmin(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException {
		// Both username and password must match a row flagged is_xat_admin; a null user gives
		// false without querying.
		return userTO != null && !query("SELECT 1 FROM nxsa_user WHERE user_name = ? AND password = ? AND is_xat_admin",
				userTO.getUserName(), userTO.getPassword()).isEmpty();
	}

	public Boolean doRegisterNewUser(UserTO userTO)
			throws UserAlreadyExistsException, UnknownUserException, RemoteServiceException, RemoteException {
		// An existing username throws before anything is inserted.
		if (!query("SELECT 1 FROM nxsa_user WHERE user_name = ?", userTO.getUserName()).isEmpty()) {
			throw new UserAlreadyExistsException("User " + userTO.getUserName() + " already exists");
		}
		// Binds 16 values: name, password, 12 profile fields, is_pi and the registration time;
		// is_privileged and is_xat_admin are fixed FALSE. is_pi is TRUE only for a UserExtendedTO
		// whose isPI is TRUE.
		update("INSERT INTO nxsa_user (user_name, password, " + USER_PROFILE_COLUMNS
				+ ", is_privileged, is_xat_admin, is_pi, register_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, FALSE, FALSE, ?, ?)",
				concat(concat(new Object[] { userTO.getUserName(), userTO.getPassword() }, profile(userTO)),
						userTO instanceof UserExtendedTO && Boolean.TRUE.equals(((UserExtendedTO) userTO).getIsPI()), new Date()));
		return Boolean.TRUE;
	}

	public Boolean doUpdateUserDetails(UserTO userTO) throws UnknownUserException, RemoteServiceException, RemoteException {
		// Sets all 12 profile columns at once, and null fields overwrite stored values; the
		// username is only the key. Zero rows updated throws UnknownUserException.
		if (update("UPDATE nxsa_user SET (" + USER_PROFILE_COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) WHERE user_name = ?",
				concat(profile(userTO), userTO.getUserName())) == 0) {
			throw new UnknownUserException("Unknown user " + userTO.getUserName());
		}
		return Boolean.TRUE;
	}

	public UserExtendedTO doQueryUserByUsername(String username) throws UnknownUserException, RemoteServiceException, RemoteException {
		List<UserExtendedTO> users = queryUsers("user_name = ?", username);
		// An unknown username gives null, not an exception.
		return users.isEmpty() ? null : users.get(0);
	}

	/**
	 * The where text is spliced in, so its '?' count must match params. Users come sorted by name,
	 * and each costs two more queries, so n users take 1 + 2n statements.
	 */
	private List<UserExtendedTO> queryUsers(String where, Object... params) throws RemoteServiceException {
		List<UserExtendedTO> users = new ArrayList<UserExtendedTO>();
		for (Object[] row : query("SELECT user_name, password, " + USER_PROFILE_COLUMNS
				+ ", is_privileged, is_xat_admin, is_pi, last_login, register_date FROM nxsa_user WHERE " + where + " ORDER BY user_name", params)) {
			UserExtendedTO user = new UserExtendedTO();
			// Indices follow the SELECT order: 0 name, 1 password, 2–13 profile, 14–16 flags,
			// 17–18 dates.
			user.setUserName((String) row[0]);
			user.setPassword((String) row[1], false);
			user.setName((String) row[2]);
			user.setSurname((String) row[3]);
			user.setEmail((String) row[4]);
			user.setInstitute((String) row[5]);
			user.setAddress1((String) row[6]);
			user.setAddress2((String) row[7]);
			user.setTown((String) row[8]);
			user.setState((String) row[9]);
			user.setZipCode((String) row[10]);
			user.setCountry((String) row[11]);
			user.setPhoneNumber((String) row[12]);
			user.setFax((String) row[13]);
			user.setIsPrivileged((Boolean) row[14]);
			user.setIsXatAdmin((Boolean) row[15]);
			user.setIsPI((Boolean) row[16]);
			user.setLastLogin((Date) row[17]);
			user.setRegisterDate((Date) row[18]);
			for (Object[] proposal : query("SELECT proposal_id FROM user_proposal WHERE user_name = ? ORDER BY proposal_id", row[0])) {
				user.getProposalTOList().add(new ProposalTO((String) proposal[0]));
			}
			// LEFT JOIN keeps grants whose observation row is absent, with a null end date.
			for (Object[] observation : query("SELECT a.observation_id, o.proprietary_end_date FROM observation_access a"
					+ " LEFT JOIN observation o ON o.observation_id = a.observation_id WHERE a.user_name = ? ORDER BY 1", row[0])) {
				user.getObservationTOList().add(new ObservationTO((String) observation[0], (Date) observation[1]));
			}
			users.add(user);
		}
		return users;
	}

	public Boolean doUpdateUserPassword(String username, String password) throws UnknownUserException, RemoteServiceException, RemoteException {
		return update("UPDATE nxsa_user SET password = ? WHERE user_name = ?", password, username) > 0;
	}

	// ------------------------------------------------------------------ XAT

	private void checkXatAdmin(UserTO xatAdminUserTO) throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		// Maps UnknownUserException too, so callers only see UserIsNotXatAdminException.
		try {
			if (!checkUserIsXatAdmin(xatAdminUserTO)) {
				throw new UserIsNotXatAdminException("User " + (xatAdminUserTO == null ? null : xatAdminUserTO.getUserName()) + " is not an XAT admin");
			}
		} catch (UnknownUserException e) {
			throw new UserIsNotXatAdminException(e.getMessage());
		}
	}

	public Boolean doXatGrantObservationAccessToUser(UserTO xatAdminUserTO, String observationId, String username, String email)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		// A repeated grant of the same pair inserts nothing and still returns TRUE; the first
		// grant's email, grantor and date stay. ON CONFLICT on these columns needs a unique
		// constraint over them.
		update("INSERT INTO observation_access (observation_id, user_name, email, granted_by, grant_date) VALUES (?, ?, ?, ?, ?)"
				+ " ON CONFLICT (observation_id, user_name) DO NOTHING",
				observationId, username, email, xatAdminUserTO.getUserName(), new Date());
		return Boolean.TRUE;
	}

	public Boolean doXatRevokeObservationAccessToUser(UserTO xatAdminUserTO, String observationId, String username)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		// False when no such grant existed.
		return update("DELETE FROM observation_access WHERE observation_id = ? AND user_name = ?", observationId, username) > 0;
	}

	public List<String> doXatQueryObservationAccessByObsId(UserTO xatAdminUserTO, String observationId)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		List<String> usernames = new ArrayList<String>();
		for (Object[] row : query("SELECT user_name FROM observation_access WHERE observation_id = ? ORDER BY user_name", observationId)) {
			usernames.add((String) row[0]);
		}
		return usernames;
	}

	public List<UserExtendedTO> doXatQueryUserListByFilter(UserExtendedTO filter, Boolean exactMatch)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		// Columns and values line up: user_name, then the 12 profile fields.
		String[] columns = ("user_name, " + USER_PROFILE_COLUMNS).split(", ");
		Object[] values = concat(new Object[] { filter.getUserName() }, profile(filter));
		StringBuilder where = new StringBuilder("TRUE");
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < columns.length; i++) {
			// Only non-blank fields filter, so an empty filter leaves WHERE TRUE and lists every
			// user. Exact matching binds the untrimmed value with "="; otherwise " smi " becomes
			// ILIKE '%smi%', a case-insensitive substring.
			if (values[i] != null && !((String) values[i]).trim().isEmpty()) {
				boolean exact = Boolean.TRUE.equals(exactMatch);
				where.append(" AND ").append(columns[i]).append(exact ? " = ?" : " ILIKE ?");
				params.add(exact ? values[i] : "%" + ((String) values[i]).trim() + "%");
			}
		}
		return queryUsers(where.toString(), params.toArray());
	}

	public Boolean doXatUpdateObservationPropEndDates(UserTO xatAdminUserTO, List<ObservationTO> observationTOList)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		// One UPDATE per observation, each on its own connection. A failure stops the loop with
		// earlier dates already saved, and unknown ids change nothing yet still return TRUE.
		for (ObservationTO observation : observationTOList) {
			update("UPDATE observation SET proprietary_end_date = ? WHERE observation_id = ?",
					observation.getPropEndDate(), observation.getObservationId());
		}
		return Boolean.TRUE;
	}

	public Boolean doXatUpdateUserDetails(UserTO xatAdminUserTO, UserTO userTO)
			throws UserIsNotXatAdminException, UnknownUserException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		// Same rules as doUpdateUserDetails, on the user named by userTO.
		return doUpdateUserDetails(userTO);
	}

	public Boolean doXatGrantProposalToUser(UserTO xatAdminUserTO, String amsId, String username, String email)
			throws UserIsNotXatAdminException, RemoteServiceException, RemoteException {
		checkXatAdmin(xatAdminUserTO);
		// FALSE when the proposal or the user is missing, with nothing inserted.
		if (query("SELECT 1 FROM proposal WHERE proposal_id = ?", amsId).isEmpty()
				|| query("SELECT 1 FROM nxsa_user WHERE user_name = ?", username).isEmpty()) {
			return Boolean.FALSE;
		}
		// An existing link makes the insert a no-op, still answered TRUE.
		update("INSERT INTO user_proposal (user_name, proposal_id) VALUES (?, ?) ON CONFLICT DO NOTHING", username, amsId);
		return Boolean.TRUE;
	}

	// ------------------------------------------------------------------ logs

	public Boolean doInsertAccessLog(AccessLogTO accessLogTO) throws RemoteServiceException, RemoteException {
		// Fields are stored as given; the log date is bound as a Timestamp by bind.
		update("INSERT INTO access_log (user_name, log_date, request_id, origin, action, details) VALUES (?, ?, ?, ?, ?, ?)",
				accessLogTO.getUserName(), accessLogTO.getDate(), accessLogTO.getRequestId(), accessLogTO.getOrigin(),
				accessLogTO.getAction(), accessLogTO.getDetails());
		return Boolean.TRUE;
	}

	public Boolean doInsertQueryLog(QueryLogTO queryLogTO) throws RemoteServiceException, RemoteException {
		// Stores the query text as given alongside user, date and origin; always TRUE unless the
		// insert throws.
		update("INSERT INTO query_log (user_name, log_date, query, origin) VALUES (?, ?, ?, ?)",
				queryLogTO.getUserName(), queryLogTO.getDate(), queryLogTO.getQuery(), queryLogTO.getOrigin());
		return Boolean.TRUE;
	}
}
