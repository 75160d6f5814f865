/*
 * Rewrites a loosely typed date in a form field into the full MM/dd/yyyy form, with the same
 * leniency as com.nortetix.format.FlexibleDateFormat: month/day/year with '/', '-' or '.' between,
 * a year of two or four digits or none (this year), or year-month-day. Other text is left alone.
 */
function dateProper(element) {
    var text = element.value.replace(/^\s+|\s+$/g, '');
    var month, day, year;
    var parts = text.match(/^(\d{4})-(\d{1,2})-(\d{1,2})$/);
    if (parts) {
        year = +parts[1]; month = +parts[2]; day = +parts[3];
    } else {
        parts = text.match(/^(\d{1,2})[\/.\-](\d{1,2})(?:[\/.\-](\d{2}|\d{4}))?$/);
        if (!parts) {
            return;
        }
        month = +parts[1]; day = +parts[2];
        year = parts[3] === undefined ? new Date().getFullYear() : +parts[3];
        if (parts[3] !== undefined && parts[3].length === 2) {
            // Two-digit years fall within 80 years before and 20 years after today.
            var thisYear = new Date().getFullYear();
            year += Math.floor(thisYear / 100) * 100;
            if (year > thisYear + 20) {
                year -= 100;
            } else if (year <= thisYear - 80) {
                year += 100;
            }
        }
    }
    var date = new Date(year, month - 1, day);
    if (date.getFullYear() !== year || date.getMonth() !== month - 1 || date.getDate() !== day) {
        return;
    }
    element.value = (month < 10 ? '0' : '') + month + '/' + (day < 10 ? '0' : '') + day + '/' + year;
}
