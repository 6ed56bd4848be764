/*
 * Filters an in-memory list by reflected field values, in the style of a query. Callers chain
 * whereIn, whereEquals, whereNull, select and distinct on one instance, then call result().
 * result() keeps the elements that pass every clause, optionally maps each to a nested bean
 * property, drops nulls and optionally removes duplicates. Each clause resolves its field against
 * the constructor's type when it is added, so every element in the list must be an instance of
 * that type for Field.get to succeed.
 */
package com.brilario.core.xsync.util;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

public class SimpleObjectsFilter {

    private boolean distinct;
    private String select;
    private HashSet<Clause> clauses = new HashSet<Clause>();
    private Class type;
    private List list;

    public SimpleObjectsFilter(Class type, List list) {
        this.type = type;
        this.list = list;
    }

    public SimpleObjectsFilter whereIn(String filedName, Set set) {
        clauses.add(new Clause(filed(filedName), set));
        return this;
    }

    /**
     * Copies the list into a HashSet so that membership tests in result() are hash lookups;
     * duplicate entries collapse into one.
     */
    public SimpleObjectsFilter whereIn(String filedName, List list) {
        Set set = new HashSet();
        for (Object obj : list) {
            set.add(obj);
        }
        whereIn(filedName, set);
        return this;
    }

    public SimpleObjectsFilter whereEquals(String filedName, Object object) {
        clauses.add(new Clause(filed(filedName), object));
        return this;
    }

    public SimpleObjectsFilter whereNull(String filedName) {
        clauses.add(new Clause(filed(filedName)));
        return this;
    }

    public SimpleObjectsFilter select(String filedName) {
        this.select = filedName;
        return this;
    }

    public SimpleObjectsFilter distinct(boolean distinct) {
        this.distinct = distinct;
        return this;
    }

    private Field filed(String filedName) {
        return ReflectionUtil.getField(type, filedName);
    }

    /**
     * One predicate on one field. clauseType decides whether set or object is read, and whichever
     * of the two its constructor did not assign stays null.
     */
    private static class Clause {
        Field field;
        ClauseType clauseType;

        private Object   object;
        private Set set;

        private Clause(Field field, Set set) {
            this.field = field;
            this.set = set;
            clauseType = ClauseType.IN;
        }

        private Clause(Field field, Object object) {
            this.field = field;
            this.object = object;
            clauseType = ClauseType.EQUALS;
        }

        private Clause(Field field) {
            this.field = field;
            clauseType = ClauseType.NULL;
        }
    }

    private enum ClauseType {
        IN,
        EQUALS,
        NULL
    }

    public List result() throws Exception {
        List result = new LinkedList();
        Set distinctSet = new HashSet();
        // The first clause that fails skips the remaining clauses through the labelled continue.
        // For example, with clauses status IN {A} and owner NULL, an element whose status is B is
        // rejected without its owner being read. HashSet order decides which clause is tried
        // first.
        for_each_element: for (Object element : list) {
            boolean approve = true;

            for (Clause clause : clauses) {

                Object clauseValue = clause.field.get(element);
                switch (clause.clauseType) {
                    case IN:
                        approve &= clause.set.contains(clauseValue);
                        break;
                    case EQUALS:
                        approve &= clause.object.equals(clauseValue);
                        break;
                    case NULL:
                        approve &= clauseValue == null;
                        break;
                }
                if (!approve) {
                    continue for_each_element;
                }
            }
            if (approve) {
                if (select != null) {
                    // select is a commons-beanutils nested property path evaluated on the element,
                    // so a dotted path can reach into related objects. A null result is then
                    // dropped like a null element.
                    element = PropertyUtils.getNestedProperty(element, select);
                }
                if (element != null) {
                    if (distinct) {
                        distinctSet.add(element);
                    } else {
                        result.add(element);
                    }
                }
            }
        }
        // With distinct, the output order follows HashSet iteration rather than the input list.
        // Without it, input order and duplicates are kept.
        if (distinct) {
            for (Object elem : distinctSet) {
                result.add(elem);
            }
        }
        return result;
    }

}
