/*
 * Panel where a visitor edits the inputs of a price estimate and sees the estimate recalculated
 * while typing. A CompoundPropertyModel over a new PriceCalculator binds each component, by its
 * id, to the calculator property of the same name, so the text fields call its setters and the
 * labels call its getters. Each field's change behaviour pushes the new value into the model and
 * re-renders only the priceEstimate container, whose labels then read the freshly recomputed
 * figures.
 */
package com.nortetix.safetynet;

import java.util.Locale;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.OnChangeAjaxBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.util.convert.IConverter;

public class PriceCalculatorForm extends Panel {

    public PriceCalculatorForm(String id) {
        super(id, new CompoundPropertyModel(new PriceCalculator()));

        Form form = new Form("estimatorForm");
        add(form);

        final WebMarkupContainer priceEstimate = new WebMarkupContainer("priceEstimate");
        // Lets AJAX updates target this container by its markup id.
        priceEstimate.setOutputMarkupId(true);
        form.add(priceEstimate);
        priceEstimate.add(new Label("gigabytesStoredPerMonth"));
        priceEstimate.add(new Label("storageCost"));
        priceEstimate.add(new Label("flatFee"));
        priceEstimate.add(new Label("totalCost"));

        // Convert decimal backup compression factor (0-1) to the percentage (0-100) shown to the user
        IConverter percentConverter = new IConverter() {

            @Override
            public Float convertToObject(String value, Locale locale) {
                // Example: the user types 40, which is stored as 0.4; going the other way, 0.4 is
                // shown as 40.0.
                return Float.parseFloat(value) / 100;
            }

            public String convertToString(Object value, Locale locale) {
                return "" + ((Number) value).floatValue() * 100;
            }
        };


        class AjaxUpdate extends OnChangeAjaxBehavior {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // Only the estimate box is re-rendered; the field being edited is left alone.
                target.add(priceEstimate);
            }
        }

        form.add(new TextField<Float>("megabytes").add(new AjaxUpdate()));
        form.add(new TextField<Integer>("daysToKeep").add(new AjaxUpdate()));

        // The converter override makes this field show and accept a percentage, while the model
        // keeps a fraction from 0 to 1.
        form.add(new TextField<Float>("compressionFactor") {

            @Override
            public IConverter getConverter(Class type) {
                return percentConverter;
            }
        }.add(new AjaxUpdate()));
    }
}
