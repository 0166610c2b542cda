/*
 * Assigns each template field the code space its template names, with a negative number meaning
 * the field has none, and records each space's field type. count is one more than the highest
 * space seen. It is built from a catalogue and then extended only with template ids above the
 * highest one already read. copy gives an instance that can be extended without changing the
 * original.
 */
package org.daltatra.logs.internal.store;

import java.util.Arrays;

final class SymbolDomains
{
    private int[][] domainOf;
    private FieldType[] types = new FieldType[0];
    private int count;
    private int maxId;

    SymbolDomains(final TemplateCatalogue catalogue)
    {
        domainOf = new int[catalogue.maxId() + 1][];
        for (final Template template : catalogue.templates())
        {
            add(template);
        }
        maxId = catalogue.maxId();
    }

    /**
     * The outer array is copied shallowly, but add replaces whole rows rather than writing into
     * them, and extend copies the outer array, so extending the copy leaves this instance
     * unchanged.
     */
    private SymbolDomains(final SymbolDomains from)
    {
        domainOf = from.domainOf.clone();
        types = from.types.clone();
        count = from.count;
        maxId = from.maxId;
    }

    SymbolDomains copy()
    {
        return new SymbolDomains(this);
    }

    /**
     * Templates with ids at or below maxId are never read again. An id with no template leaves its
     * row null.
     */
    void extend(final TemplateCatalogue catalogue)
    {
        final int newest = catalogue.maxId();
        if (newest <= maxId)
        {
            return;
        }
        domainOf = Arrays.copyOf(domainOf, Math.max(newest + 1, domainOf.length));
        for (int id = maxId + 1; id <= newest; id++)
        {
            final Template template = catalogue.template(id);
            if (template != null)
            {
                add(template);
            }
        }
        maxId = newest;
    }

    /**
     * types grows to domain + 1 or doubles, whichever is larger: from length 0, space 3 gives
     * length 4.
     */
    private void add(final Template template)
    {
        final int[] spaces = new int[template.fieldCount()];
        for (int field = 0; field < spaces.length; field++)
        {
            final int domain = template.codeSpace(field);
            spaces[field] = domain;
            if (domain >= 0)
            {
                if (domain >= types.length)
                {
                    types = Arrays.copyOf(types, Math.max(domain + 1, 2 * types.length));
                }
                types[domain] = template.fieldType(field);
                count = Math.max(count, domain + 1);
            }
        }
        domainOf[template.id()] = spaces;
    }

    int of(final int templateId, final int field)
    {
        return domainOf[templateId][field];
    }

    int count()
    {
        return count;
    }

    FieldType type(final int domain)
    {
        return types[domain];
    }
}
