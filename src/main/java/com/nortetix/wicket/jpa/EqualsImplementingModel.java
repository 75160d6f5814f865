/*
 * Model wrapper that passes reading, writing and detaching to an inner model and bases equality on
 * the objects the models hold.
 */
package com.nortetix.wicket.jpa;

import org.apache.wicket.model.IModel;
import org.apache.wicket.util.lang.Objects;

public class EqualsImplementingModel implements IModel
{
    private IModel model;

    public  EqualsImplementingModel(IModel model)
    {
        this.model = model;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        // Any IModel, wrapped or not, counts as equal when both held objects are equal or both
        // null, for example two separate models holding the same entity.
        if (obj instanceof IModel)
        {
            Object thisObject = model.getObject();
            Object otherObject = ((IModel) obj).getObject();

            return Objects.equal(thisObject, otherObject);
        }

        return false;
    }

    @Override
    public Object getObject()
    {
        return model.getObject();
    }

    @Override
    public void setObject(Object o)
    {
        model.setObject(o);
    }

    @Override
    public void detach()
    {
        model.detach();
    }
}
