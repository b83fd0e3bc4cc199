/*
 * Lets a container give MigLayout cell constraints by component position instead of when each
 * component is added. One string, split at '|', holds the constraint for each child in order.
 * These constraints are reapplied before every layout pass.
 */
package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;

import net.miginfocom.swing.MigLayout;

public class MigLayoutByIndex extends MigLayoutAdapter
{
	private Object[]									cell_constraints;

	public MigLayoutByIndex(final String layout_constraints,
							final String col_constraints,
							final String row_constraints,
							final String cell_constraints)
	{
		super(new MigLayout(layout_constraints, col_constraints, row_constraints));

		// Limit -1 keeps trailing empty fields, so "a||" yields three constraints, the last two
		// empty. A null string leaves the array null, and layout then uses whatever was given when
		// adding.
		if (cell_constraints != null) this.cell_constraints = cell_constraints.split("\\|", -1);
	}

	@Override
	public void layoutContainer(final Container target)
	{
		if ((cell_constraints != null) && (cell_constraints.length > 0))
		{
			// Constraints are matched to components by index; components beyond the last constraint
			// reuse the last one.
			final int n_components = target.getComponentCount();
			final int n_constraints = cell_constraints.length;
			final Object last_constraint = cell_constraints[n_constraints - 1];
			for (int i = 0; i < n_components; i++)
			{
				final Component component = target.getComponent(i);
				// With constraints "x|y" and four components, components 0 and 1 get x and y, and
				// components 2 and 3 both get y.
				final Object constraint = (i < n_constraints) ? cell_constraints[i] : last_constraint;
				layout.setComponentConstraints(component, constraint);
			}
		}

		super.layoutContainer(target);
	}
}
