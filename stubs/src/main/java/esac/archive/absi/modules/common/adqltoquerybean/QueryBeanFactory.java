/* Stand-in for the outside archive framework (absi), which no registry serves: written from its callers. */
package esac.archive.absi.modules.common.adqltoquerybean;

import esac.archive.absi.interfaces.common.entitymodel.Attribute;
import esac.archive.absi.interfaces.common.entitymodel.Entity;
import esac.archive.absi.interfaces.common.entitymodel.EntityFunction;
import esac.archive.absi.interfaces.common.entitymodel.IEntity;
import esac.archive.absi.interfaces.common.entitymodel.LiteralType;
import esac.archive.absi.modules.common.adqltoquerybean.bean.AliasTable;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;

import org.apache.log4j.Logger;

/**
 * Translates ADQL into a QueryBean on DataModelParser's model: SELECT [DISTINCT] items FROM (ignored)
 * [WHERE condition] [ORDER BY attributes ASC|DESC]. Items are ENTITY.ATTRIBUTE names (or aliases of the
 * AliasTable) and ENTITY.FUNCTION(literals) calls; conditions are comparisons, LIKE, IN lists, AND, OR,
 * NOT and parentheses, and CONTAINS / INTERSECTS(BOX('ICRS', ra, dec, width, height), ENTITY) = 1.
 * Literals take the type of what they are compared with. An unknown name is an IllegalArgumentException.
 */
public class QueryBeanFactory {

	private static final Logger logger = Logger.getLogger(QueryBeanFactory.class);

	private static final List<String> GEOMETRIC_FUNCTIONS = Arrays.asList("CONTAINS", "INTERSECTS");

	public QueryBean getQueryBean(String adql, PaginationQB paginationQB, String resourceClass) throws Exception {
		Statement statement;
		try {
			statement = CCJSqlParserUtil.parse(adql);
		} catch (JSQLParserException e) {
			String reason = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
			throw new IllegalArgumentException("Cannot parse the ADQL query [" + adql + "]: " + String.valueOf(reason).split("\n")[0]);
		}
		if (!(statement instanceof PlainSelect)) {
			throw new IllegalArgumentException("Not a single SELECT query: " + adql);
		}
		PlainSelect select = (PlainSelect) statement;
		QueryBean queryBean = new QueryBean();
		List<SelectionItem> selectionItems = new ArrayList<SelectionItem>();
		for (SelectItem<?> item : select.getSelectItems()) {
			selectionItems.add(scalar(item.getExpression(), null));
		}
		queryBean.setSelectionItems(selectionItems);
		queryBean.setDistinct(select.getDistinct() != null);
		if (select.getWhere() != null) {
			queryBean.setSearchFilter(condition(select.getWhere()));
		}
		List<OrderBy> orderByList = new ArrayList<OrderBy>();
		if (select.getOrderByElements() != null) {
			for (OrderByElement element : select.getOrderByElements()) {
				ScalarItem item = scalar(element.getExpression(), null);
				if (!(item instanceof AttributeItem)) {
					throw new IllegalArgumentException("ORDER BY takes attributes only: " + element);
				}
				orderByList.add(new OrderBy((AttributeItem) item, element.isAsc()));
			}
		}
		queryBean.setOrderByList(orderByList);
		queryBean.setPaginationQB(paginationQB);
		logger.debug("[getQueryBean] " + adql + " -> " + queryBean);
		return queryBean;
	}

	/** The same from the parts of a query: fields, where and order-by lists (each key in the order criteria). */
	public QueryBean getQueryBean(Boolean distinct, String fields, String where, String orderBy, String orderCriteria,
			String resourceClass, PaginationQB paginationQB) throws Exception {
		if (isEmpty(fields)) {
			throw new IllegalArgumentException("The query names no FIELDS");
		}
		StringBuilder adql = new StringBuilder("SELECT ").append(Boolean.TRUE.equals(distinct) ? "DISTINCT " : "")
				.append(fields).append(" FROM FIELD_NOT_USED");
		if (!isEmpty(where)) {
			adql.append(" WHERE ").append(where);
		}
		if (!isEmpty(orderBy)) {
			String criteria = isEmpty(orderCriteria) ? "" : " " + orderCriteria.trim();
			adql.append(" ORDER BY ").append(String.join(criteria + ",", orderBy.split(","))).append(criteria);
		}
		return getQueryBean(adql.toString(), paginationQB, resourceClass);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	private Condition condition(Expression expression) throws Exception {
		if (expression instanceof Parenthesis) {
			return condition(((Parenthesis) expression).getExpression());
		} else if (expression instanceof AndExpression || expression instanceof OrExpression) {
			AndExpression and = expression instanceof AndExpression ? (AndExpression) expression : null;
			OrExpression or = and == null ? (OrExpression) expression : null;
			List<Condition> conditions = new ArrayList<Condition>(Arrays.asList(
					condition(and != null ? and.getLeftExpression() : or.getLeftExpression()),
					condition(and != null ? and.getRightExpression() : or.getRightExpression())));
			return and != null ? new Conjunction(conditions) : new Disjunction(conditions);
		} else if (expression instanceof NotExpression) {
			return new Negation(condition(((NotExpression) expression).getExpression()));
		} else if (expression instanceof InExpression) {
			InExpression in = (InExpression) expression;
			ScalarItem left = scalar(in.getLeftExpression(), null);
			if (!(left instanceof AttributeItem) || !(in.getRightExpression() instanceof ExpressionList)) {
				throw new IllegalArgumentException("IN takes an attribute and a list of values: " + expression);
			}
			List<LiteralItem> values = new ArrayList<LiteralItem>();
			for (Object value : (ExpressionList<?>) in.getRightExpression()) {
				values.add(literal((Expression) value, typeOf(left)));
			}
			Inclusion inclusion = new Inclusion((AttributeItem) left, values);
			return in.isNot() ? new Negation(inclusion) : inclusion;
		} else if (expression instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) expression;
			Condition comparison = comparison(Comparison.Type.LIKE, like.getLeftExpression(), like.getRightExpression());
			return like.isNot() ? new Negation(comparison) : comparison;
		} else if (expression instanceof ComparisonOperator) {
			ComparisonOperator operator = (ComparisonOperator) expression;
			Comparison.Type type = expression instanceof EqualsTo ? Comparison.Type.EQ
					: expression instanceof MinorThan ? Comparison.Type.LT
					: expression instanceof MinorThanEquals ? Comparison.Type.LE
					: expression instanceof GreaterThan ? Comparison.Type.GT
					: expression instanceof GreaterThanEquals ? Comparison.Type.GE
					: expression instanceof NotEqualsTo ? Comparison.Type.NE : null;
			if (type != null) {
				return comparison(type, operator.getLeftExpression(), operator.getRightExpression());
			}
		}
		throw new IllegalArgumentException("Unsupported condition: " + expression);
	}

	/** A literal side takes the type of the other side. */
	private Comparison comparison(Comparison.Type type, Expression leftExpression, Expression rightExpression) throws Exception {
		ScalarItem left = scalar(leftExpression, null);
		ScalarItem right = scalar(rightExpression, typeOf(left));
		if (left instanceof LiteralItem) {
			left = scalar(leftExpression, typeOf(right));
		}
		return new Comparison(type, left, right);
	}

	private static LiteralType typeOf(ScalarItem item) {
		if (item instanceof AttributeItem) {
			return ((AttributeItem) item).getAttribute().getLiteralType();
		}
		return item instanceof FunctionItem ? ((FunctionItem) item).getFunction().getReturnType() : null;
	}

	/** An attribute, a function call or a literal (of the given type, else of its own). */
	private ScalarItem scalar(Expression expression, LiteralType type) throws Exception {
		if (expression instanceof Parenthesis) {
			return scalar(((Parenthesis) expression).getExpression(), type);
		} else if (expression instanceof Function) {
			return function((Function) expression);
		} else if (expression instanceof Column && literalText(expression) == null) {
			return new AttributeItem(attribute(((Column) expression).getFullyQualifiedName()));
		}
		return literal(expression, type);
	}

	private Attribute attribute(String name) {
		String completeName = AliasTable.resolve(name);
		int dot = completeName.lastIndexOf('.');
		Attribute attribute = dot > 0 ? entity(completeName.substring(0, dot)).getAttribute(completeName.substring(dot + 1)) : null;
		if (attribute == null) {
			throw new IllegalArgumentException("Unknown attribute " + name + " (expected ENTITY.ATTRIBUTE of the model)");
		}
		return attribute;
	}

	private Entity entity(String name) {
		IEntity entity = DataModelParser.getModel().getEntity(AliasTable.resolve(name));
		if (!(entity instanceof Entity)) {
			throw new IllegalArgumentException("Unknown entity " + name);
		}
		return (Entity) entity;
	}

	/**
	 * CONTAINS / INTERSECTS(BOX('ICRS', ra, dec, width, height), ENTITY) become that function of the entity
	 * on the box's values; ENTITY.FUNCTION(args) is the model's function on its literal arguments.
	 */
	private FunctionItem function(Function function) throws Exception {
		List<ScalarItem> arguments = new ArrayList<ScalarItem>();
		List<?> parameters = function.getParameters() == null ? new ArrayList<Object>() : function.getParameters();
		String name = AliasTable.resolve(function.getName());
		if (GEOMETRIC_FUNCTIONS.contains(name.toUpperCase())) {
			if (parameters.size() != 2 || !(parameters.get(0) instanceof Function)
					|| !"BOX".equalsIgnoreCase(((Function) parameters.get(0)).getName()) || !(parameters.get(1) instanceof Column)) {
				throw new IllegalArgumentException(name + " takes BOX('ICRS', ra, dec, width, height) and an entity: " + function);
			}
			for (Object parameter : ((Function) parameters.get(0)).getParameters()) {
				arguments.add(literal((Expression) parameter, null));
			}
			Entity entity = entity(((Column) parameters.get(1)).getFullyQualifiedName());
			return new FunctionItem(new EntityFunction(entity, name.toUpperCase(), LiteralType.INTEGER), arguments);
		}
		int dot = name.lastIndexOf('.');
		EntityFunction entityFunction = dot > 0 ? entity(name.substring(0, dot)).getFunction(name.substring(dot + 1)) : null;
		if (entityFunction == null) {
			throw new IllegalArgumentException("Unknown function " + function.getName() + " (expected ENTITY.FUNCTION of the model)");
		}
		for (Object parameter : parameters) {
			arguments.add(literal((Expression) parameter, null));
		}
		return new FunctionItem(entityFunction, arguments);
	}

	/** The text of a literal (a string, a signed number, true or false), else null. */
	private static String literalText(Expression expression) {
		if (expression instanceof StringValue) {
			return ((StringValue) expression).getValue().replace("''", "'");
		} else if (expression instanceof LongValue) {
			return ((LongValue) expression).getStringValue();
		} else if (expression instanceof DoubleValue) {
			return String.valueOf(((DoubleValue) expression).getValue());
		} else if (expression instanceof SignedExpression) {
			String value = literalText(((SignedExpression) expression).getExpression());
			return value == null ? null : (((SignedExpression) expression).getSign() == '-' ? "-" : "") + value;
		} else if (expression instanceof Column && ((Column) expression).getTable() == null) {
			String name = ((Column) expression).getColumnName();
			return name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false") ? name : null;
		}
		return null;
	}

	/** A literal of the given type; without one, a string or a DOUBLE number. */
	private static LiteralItem literal(Expression expression, LiteralType type) throws Exception {
		String text = literalText(expression);
		if (text == null) {
			throw new IllegalArgumentException("Unsupported value: " + expression);
		}
		if (type == null) {
			type = expression instanceof StringValue ? LiteralType.STRING : LiteralType.DOUBLE;
		}
		try {
			switch (type) {
			case INTEGER: return new LiteralItem(Integer.valueOf(text.trim()), type);
			case LONG: return new LiteralItem(Long.valueOf(text.trim()), type);
			case DOUBLE: return new LiteralItem(Double.valueOf(text.trim()), type);
			case BOOLEAN:
				if (!text.trim().matches("(?i)true|false|1|0")) {
					throw new NumberFormatException();
				}
				return new LiteralItem(Boolean.valueOf(text.trim().equalsIgnoreCase("true") || text.trim().equals("1")), type);
			case DATE:
				String date = text.trim().replace('/', '-').replace('T', ' ');
				SimpleDateFormat format = new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
				format.setLenient(false);
				return new LiteralItem(format.parse(date), type);
			default: return new LiteralItem(text, type);
			}
		} catch (NumberFormatException | ParseException e) {
			throw new IllegalArgumentException("Value " + expression + " is not a valid " + type + " literal"
					+ (type == LiteralType.DATE ? " (yyyy-MM-dd[ HH:mm:ss])" : ""));
		}
	}
}
