/*
 * Part of the stand-in for the app's backend servers: the shop (/purchase/...). An invoice is made
 * for a package before the store's purchase flow; the app then reports the payment with the
 * invoice id ("paymentid"): OK adds the package's credit (once), FAIL only records the reason.
 */
package com.dormero.horotalk.standin.backend;

import com.dormero.horotalk.standin.backend.BackendState.Invoice;
import com.dormero.horotalk.standin.backend.BackendState.Product;
import com.dormero.horotalk.standin.backend.BackendState.PromoCredit;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseApi {

    private PurchaseApi() {
    }

    public static void register(Router r) {
        r.register("/purchase/listproduct", PurchaseApi::listProduct)
                .register("/purchase/invoice", PurchaseApi::invoice)
                .register("/purchase/payment", PurchaseApi::payment)
                .register("/purchase/listpayment", PurchaseApi::listPayment);
    }

    /** ProductList. */
    static Object listProduct(Request q, BackendState s) {
        List<Json> list = new ArrayList<>();
        for (Product p : s.products.values()) {
            list.add(Json.of("package_id", p.id, "display_name", p.name, "display_desc", p.description,
                    "credit", p.credit, "minute", p.minute, "price", p.price, "sku_android", p.sku));
        }
        return Json.ok().with("product_list", list);
    }

    /** customerid, anonymous (0|1), packageid, sku_id: BillingData with the invoice id as payment_id. */
    static Object invoice(Request q, BackendState s) {
        String customerId = q.param("customerid");
        Product product = s.products.get(q.param("packageid", ""));
        if (product == null) {
            for (Product p : s.products.values()) {
                product = p.sku.equals(q.param("sku_id")) ? p : product;
            }
        }
        if (customerId == null || customerId.isEmpty() || BackendState.GUEST_ID.equals(customerId)) {
            return Json.status(-3001, "No customer given");
        }
        if (product == null) {
            return Json.status(-3002, "Package not found");
        }
        Invoice invoice = new Invoice();
        invoice.id = String.format("INV%06d", s.nextNumber());
        invoice.customerId = customerId;
        invoice.anonymous = "1".equals(q.param("anonymous"));
        invoice.productId = product.id;
        invoice.sku = product.sku;
        invoice.createdAt = System.currentTimeMillis();
        s.invoices.put(invoice.id, invoice);
        return billing(s, Json.ok(), invoice);
    }

    /**
     * transactionid, transactiondate, customerid, anonymous, paymentid (the invoice id),
     * paymentsuccess (OK|FAIL), reason (the app's code: 0 success, -3003 cancelled, ...).
     */
    static Object payment(Request q, BackendState s) {
        Invoice invoice = s.invoices.get(q.param("paymentid", ""));
        if (invoice == null) {
            return Json.status(-3002, "Invoice not found");
        }
        if ("OK".equals(invoice.status)) {
            return billing(s, Json.status(-3011, "This invoice is already paid"), invoice);
        }
        invoice.transactionId = q.param("transactionid");
        invoice.transactionDate = q.param("transactiondate");
        invoice.reason = q.param("reason");
        if ("OK".equalsIgnoreCase(q.param("paymentsuccess"))) {
            invoice.status = "OK";
            s.addCredit(invoice.customerId, s.products.get(invoice.productId).credit);
        } else {
            invoice.status = "FAIL";
        }
        return billing(s, Json.ok(), invoice);
    }

    /** PurchaseHistList for customerid: its invoices and promotion credits. */
    static Object listPayment(Request q, BackendState s) {
        String customerId = q.param("customerid");
        List<Json> list = new ArrayList<>();
        for (Invoice i : s.invoices.values()) {
            if (i.customerId.equals(customerId)) {
                Product p = s.products.get(i.productId);
                list.add(Json.of("payment_id", i.id, "invoid_id", i.id, "package_id", p.id, "package_name", p.name,
                        "credit", p.credit, "minute", p.minute, "price", p.price, "channel", "google_play",
                        "transaction_id", i.transactionId, "transaction_date", i.transactionDate,
                        "result", i.reason, "status", i.status, "createdate", BackendState.stamp(i.createdAt),
                        "type", "purchase", "reason_payment", reasonText(i)));
            }
        }
        for (PromoCredit c : s.promoCredits) {
            if (c.memberId.equals(customerId)) {
                list.add(Json.of("payment_id", c.id, "package_name", "โปรโมชั่น " + c.code, "credit", c.credit,
                        "minute", c.credit / BackendState.STANDARD_RATE, "price", 0, "channel", "promotion",
                        "status", "OK", "createdate", BackendState.stamp(c.at), "type", "promo",
                        "reason_payment", "รายการสำเร็จ"));
            }
        }
        return Json.ok().with("payment_list", list);
    }

    /** The texts PurchaseData gives the store's answers. */
    private static String reasonText(Invoice i) {
        if ("OK".equals(i.status)) {
            return "รายการสำเร็จ";
        }
        if ("PENDING".equals(i.status)) {
            return "รอการชำระ";
        }
        return "-3003".equals(i.reason) ? "ยกเลิกการชำระ" : "รายการไม่สำเร็จ";
    }

    private static Json billing(BackendState s, Json reply, Invoice invoice) {
        return reply.with("payment_id", invoice.id).with("customer_id", invoice.customerId)
                .with("sku_id", invoice.sku)
                .with("minute_remain", s.credit(invoice.customerId) / BackendState.STANDARD_RATE);
    }
}
